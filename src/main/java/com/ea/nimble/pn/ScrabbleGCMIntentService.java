/*
 * Turns incoming GCM pushes into a single stacked inbox notification. onMessage picks the message
 * text from the extras for the app's language, falling back to the all-language key, and drops the
 * push if neither key is present. While the app runs, it records the message ID in a persistent
 * cache, then calls processIncomingMessage. That method posts a notification only when no activity
 * has focus and the PushNotification preference allows it. genNotification appends to the static
 * mPNList and re-posts every accumulated line under one notification ID.
 */
package com.ea.nimble.pn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Persistence;
import com.ea.nimble.PersistenceService;
import com.ea.nimble.pushnotificationgoogle.GCMIntentService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ScrabbleGCMIntentService extends GCMIntentService
{
    public static final String TAG = "ScrabbleGCMIntentService";

    /**
     * A fixed ID, so each new post replaces the earlier notification instead of adding another.
     */
    static final int mNotificatonID = 2;
    
    // Messages shown in the Inbox style notification
    public static List<String> mPNList = new ArrayList<String>();
    
    
	@Override
	protected void processIncomingMessage(Context context, String payload, String campaignID, String soundFilePath, Bundle messageBundle)
	{
	    // If the current activity is lost for whatever reason, just send the notification
		if(ApplicationEnvironment.getCurrentActivity() == null || ApplicationEnvironment.getCurrentActivity().hasWindowFocus() == false)
		{
		   // needs to check the settings
    		boolean isPushNotificationEnable = getApplicationContext().getSharedPreferences("PushNotification", Context.MODE_PRIVATE).getBoolean("Enabled", true);
    		// The preference defaults to true, so notifications show unless "Enabled" has been
    		// stored as false.
    		if ( isPushNotificationEnable )
    		{
    		    genNotification(context, payload,campaignID,soundFilePath, messageBundle);
    		}
		}
		else
		{
		    // Do not send notification because we are already in the game
		}
	}
    
    /**
     * This method only ever appends to mPNList, so within one process the count and inbox lines
     * build up across calls.
     */
    static void genNotification(Context context, String message, String campaignID, String soundFilePath, Bundle messageBundle)
    {
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The title comes from the application's label, not from the payload.
        String title = (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        
        String package_name = context.getPackageName();
        
        // getIdentifier returns 0 when no drawable with that name exists, which triggers the
        // fallback below.
        int icon = context.getResources().getIdentifier("icon_pushnotification_custom", "drawable", package_name);
        if( icon == 0 )
        {
            // The icon lookup was not able to find the custom notification
            // default to standard application icon
            icon = context.getApplicationContext().getApplicationInfo().icon;
        }
        
        Context application_context = context.getApplicationContext();

        String application_package_name = application_context.getPackageName();
        PackageManager package_manager = application_context.getPackageManager();
        
        // Tapping the notification opens the app's launch activity; FLAG_UPDATE_CURRENT updates
        // the extras of an existing matching PendingIntent instead of creating a new one.
        Intent notificationIntent = package_manager.getLaunchIntentForPackage(application_package_name);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        
        
        mPNList.add(message);

        // setNumber shows how many messages are stacked; for example, the third push in a process
        // shows 3.
        NotificationCompat.Builder mBuild =
        new NotificationCompat.Builder(application_context)
        .setContentTitle(title)
        .setContentText(message)
        .setSmallIcon(icon)
        .setContentIntent(contentIntent)
        .setNumber(mPNList.size())
        .setDefaults(Notification.DEFAULT_SOUND)
        .setAutoCancel(true);
        
        NotificationCompat.InboxStyle  inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);
        
        // Newest message first
        for (int i = mPNList.size() - 1; i >= 0 ; i--)
        {
            // Iterates from the last index down, so a list [a, b, c] adds the lines c, b, a.
            inboxStyle.addLine(mPNList.get(i));
        }
        mBuild.setStyle(inboxStyle);
         
        // Reusing the same ID makes the system update one notification in place.
        notificationManager.notify(mNotificatonID, mBuild.build());
    }

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.v(TAG,"Real - onMessage start");
		// Empty strings mean not found; the later payload length checks depend on this.
		String payload="";
		String campaignID = "";
		String soundFilePath = "";

		Bundle extras = intent.getExtras();
		
		Log.v(TAG,"Real - message stuff: " + extras.toString());
		
        //Get the language here
        String languageCode;
        // Uses the app's chosen language while the app runs, otherwise the language code of the
        // device locale.
        if( ApplicationEnvironment.isMainApplicationRunning() )
        {
            languageCode = ApplicationEnvironment.getComponent().getApplicationLanguageCode();    
        }
        else
        {
            languageCode = Locale.getDefault().getLanguage();
        }

		// Keys match by prefix, so language en matches eamobile-message_en and any longer key
		// starting with it; if several keys match, the last one iterated wins.
		String name = "eamobile-message_"+languageCode;
		for (String key : extras.keySet())
		{
			if( key.startsWith( name ) )
			{
				try
				{
					// A decoding failure is swallowed and leaves payload unchanged.
					payload = URLDecoder.decode( extras.getString(key),"UTF-8");
				}
				catch ( Exception e )
				{
					
				}
			}
			// The prefix test only triggers the read; the value is always taken from the exact
			// messageId key, and the same applies to eamobile-song.
			if( key.startsWith("messageId"))
			{
				Log.v(TAG,"message id is " + extras.getString("messageId"));
				campaignID = extras.getString("messageId");
			}
			if( key.startsWith("eamobile-song"))
			{
				soundFilePath = extras.getString("eamobile-song");
				Log.v(TAG,"sound file to play is " + soundFilePath);
			}
		}

		//if we didn't get a payload text, use the universal one
		if( payload.length() == 0 )
		{
			// Repeats the whole scan with the all suffix, which holds the text meant for every
			// language.
			languageCode = "all";
			String allName = "eamobile-message_"+languageCode;
			for (String key : extras.keySet())
			{
				if( key.startsWith( allName ) )
				{
					try
					{
						payload = URLDecoder.decode( extras.getString(key),"UTF-8");
					}
					catch ( Exception e )
					{
						
					}
				}
				if( key.startsWith("messageId"))
				{
					Log.v(TAG,"message id is " + extras.getString("messageId"));
					campaignID = extras.getString("messageId");
				}
				if( key.startsWith("eamobile-song"))
				{
					soundFilePath = extras.getString("eamobile-song");
					Log.v(TAG,"sound file to play is " + soundFilePath);
				}
			}
		}		

		//if the text wasn't found after the universal translation, this campaign isn't meant for this app
		if( payload.length() == 0 )
		{
			Log.v(TAG,"*****Recieved PN but message payload did not match app selected language. Suppressing PN*****");
			return;
		}
		
		// Storage errors are caught, so the notification path below still runs.
		try{
			//if the main app is running, store the campaign here just in case we get killed shortly after
			if( ApplicationEnvironment.isMainApplicationRunning() )
			{
			    Log.v(TAG,"Attempting to save PN details to persistent cache. Assumption is that the application is running");
			    
			    // Skips storage when no message ID was found in the extras.
			    if (campaignID != null && campaignID.length() > 0)
			    {
			        Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(TAG, Persistence.Storage.CACHE);
			        
			        // The cached list is appended to and written back, so IDs from earlier pushes
			        // are kept; synchronize is called after each write.
			        ArrayList<String> msgIds = (ArrayList<String>)persistence.getValue("GCMMessageId");
			        if(msgIds == null)
			        {
			            msgIds = new ArrayList<String>();
			        }
			        msgIds.add(campaignID);
			        persistence.setValue("GCMMessageId", msgIds);
			        persistence.synchronize();
	        }
			}
		}catch(Exception e){
		    com.ea.nimble.Log.Helper.LOGD(this, "GCM failed to save campaign ID to persistent. App was probably killed.");
		    e.printStackTrace();
		}

		// Reached only with a non-empty payload, because the empty case returned above.
		processIncomingMessage( context, payload, campaignID,soundFilePath, extras );
	}
}
