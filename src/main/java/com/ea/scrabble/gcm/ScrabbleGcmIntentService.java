/*
 * Handles an incoming push message. It checks the user's opt-out preference, may show a
 * notification, and records receipt for tracking. A shown notification either forwards the push
 * extras as a broadcast right away or, when tapped, broadcasts them through a PendingIntent,
 * depending on the static mDisplayPushNotesInGame switch. customizeNotification appends each alert
 * to the static mPNList and rebuilds an inbox-style view from its newest entries. Every
 * notification uses the same ID, so each one replaces the last.
 */
package com.ea.scrabble.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ea.eadp.http.services.AndroidHttpService;
import com.ea.eadp.pushnotification.forwarding.GcmIntentService;
import com.ea.eadp.pushnotification.services.AndroidPushService;
import com.ea.eadp.pushnotification.services.IPushService;
import com.ea.nimble.pushtng.PushNotificationImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScrabbleGcmIntentService extends GcmIntentService{
	/**
	 * A single fixed ID means each notify call replaces the previous notification, and the inbox
	 * list carries the older alerts forward.
	 */
	static final int mNotificatonID = 2;
	/**
	 * Shared across messages in this process; customizeNotification appends to it and reads it
	 * newest-first.
	 */
	public static List<String> mPNList = new ArrayList<String>();
	public static boolean mIsPause = true;
	/**
	 * When false, postNotification broadcasts the forward intent directly instead of showing a
	 * notification.
	 */
	public static boolean mDisplayPushNotesInGame = true;
	/**
	 * Created on the first tracking event and reused for later messages handled by this instance.
	 */
	private IPushService pushManager;
	
	@Override
	protected void onHandleMessage(Intent intent) {
		// Check if pn is opt out or not
		boolean enable = getApplicationContext().getSharedPreferences("PushNotification", Context.MODE_PRIVATE).getBoolean("Enabled", true);

		if (enable) {
			Bundle extras = intent.getExtras();

			Log.i("GcmIntentService", "Message received: " + extras.toString());

            // displayNotification is inherited; the tracking below runs whether or not a
            // notification is posted.
            if (displayNotification(extras)) {
                postNotification(getApplicationContext(), extras);
            }

            //start tracking
            int ensEventsFlag = EnsEventFlags.ALL_ENABLED;
            // The default ALL_ENABLED applies when ensEvents is absent or not an integer, so only 0
            // and 1 suppress the tracking event below.
            String ensEvents = extras.getString("ensEvents");
            if (ensEvents != null) {
                try {
                    ensEventsFlag = Integer.parseInt(ensEvents);
                } catch (NumberFormatException e) {
                    Log.w("GcmIntentService", "ensEvents flag found but not parseable as integer");
                }
            }

            // Only pushId is required here, so pnType may be passed as null to sendTrackingEvent.
            if (extras.containsKey("pushId") && (ensEventsFlag >= EnsEventFlags.RECEIVED_ENABLED || ensEventsFlag < EnsEventFlags.ALL_DISABLED)) {
                if (pushManager == null) {
                    pushManager = new AndroidPushService(getApplicationContext(), new AndroidHttpService());
                }
                pushManager.sendTrackingEvent(extras.getString("pushId"), extras.getString("pnType"), "NOTIFICATION_RECEIVED");
            }

            // track our NIMBLE notifications
            String pushItemId = extras.getString("pushId");
            String pushItemType = extras.getString("pnType");

            // If we have both of the key push notification details available, go ahead and create a tracking object
            if (pushItemId != null && pushItemType != null) {
                Map<String, String> trackingData = new HashMap<String, String>();
                trackingData.put("trackingType", "NIMBLESTANDARD::PN_RECEIVED");
                trackingData.put("NIMBLESTANDARD::KEY_PN_MESSAGE_ID", pushItemId);
                trackingData.put("NIMBLESTANDARD::KEY_PN_MESSAGE_TYPE", pushItemType);

                // The storage key joins pushId and the event name, e.g. pushId "abc" gives
                // "abc_NIMBLESTANDARD::PN_RECEIVED".
                PushNotificationImpl.persistTrackingData(getApplicationContext(), trackingData, pushItemId + "_NIMBLESTANDARD::PN_RECEIVED");
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void postNotification(Context context, Bundle extras) {
		Intent intent = new Intent("com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST");

		int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// FLAG_INCLUDE_STOPPED_PACKAGES exists only from API 12, and it lets the broadcast
			// reach packages in the stopped state.
			flags |= Intent.FLAG_INCLUDE_STOPPED_PACKAGES;
		}

		intent.setFlags(flags);

		// The marker is written synchronously with commit to preferences and also added to the
		// extras, so the forwarded intent carries it too.
		context.getApplicationContext().getSharedPreferences("PushNotification", Context.MODE_PRIVATE).edit().putString("PushNotification", "true").commit();
		extras.putString("PushNotification", "true");
		intent.putExtras(extras);

		if(!mDisplayPushNotesInGame)
		{
			// This path shows no notification and records no PN_SHOWN_TO_USER tracking.
			sendBroadcast(intent);
		}
		else
		{
			// Request code 0 with FLAG_UPDATE_CURRENT makes each new push overwrite the extras of
			// the existing pending intent, and FLAG_ONE_SHOT lets it fire only once.
			PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder notification = new NotificationCompat.Builder(context);

			notification.setContentIntent(contentIntent);

			// Must run before build(), because it sets the icons, title, text, defaults and style.
			customizeNotification(notification, extras);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.notify(mNotificatonID, notification.build());

    		String pushItemId = extras.getString("pushId");
    		String pushItemType = extras.getString("pnType");

    	    // If we have both of the key push notification details available, go ahead and create a tracking object
    	    if (pushItemId != null && pushItemType != null) {
    			Map<String, String> trackingData = new HashMap<String, String>();
    			trackingData.put("trackingType", "NIMBLESTANDARD::PN_SHOWN_TO_USER");
    			trackingData.put("NIMBLESTANDARD::KEY_PN_MESSAGE_ID", pushItemId);
    			trackingData.put("NIMBLESTANDARD::KEY_PN_MESSAGE_TYPE", pushItemType);

    			PushNotificationImpl.persistTrackingData(context, trackingData, pushItemId + "_NIMBLESTANDARD::PN_SHOWN_TO_USER");
    	    }
		}
    }

	@Override
	protected void customizeNotification(NotificationCompat.Builder notification, Bundle extras){
        String alert = extras.getString("alert");
        Resources resources = getApplicationContext().getResources();
		String packageName = getApplicationContext().getPackageName();
        // The title comes from the app_name string resource, looked up by name in this package.
        String title = getApplicationContext().getResources().getString(resources.getIdentifier("app_name", "string", packageName));

        int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
		try {
			// Any exception from the icon lookup or decode is caught and logged, and the rest of
			// the builder setup still runs.
			notification.setSmallIcon(resources.getIdentifier("icon_pushnotification_custom", "drawable", packageName));
			notification.setLargeIcon(BitmapFactory.decodeResource(resources, resources.getIdentifier("app_icon", "drawable", packageName)));
		}
		catch(Exception e){
			Log.e("GcmIntentService", "PN NOT DISPLAYED: Unable to set application icon due to exception: " + e.toString());
		}

		// DEFAULT_VIBRATE is added only when the VIBRATE permission is granted.
		if(getApplicationContext().checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED){
			defaults |= Notification.DEFAULT_VIBRATE;
		}

		// Show the latest messages (up to five) accumulated in an inbox style
		mPNList.add(alert);
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		inboxStyle.setBigContentTitle(title);
		// Walks backwards from the newest alert, for example with 7 alerts it adds indices 6, 5,
		// 4, 3 and 2, and the summary below becomes "+2".
		for(int i = 1;i<=mPNList.size() && i <= 5;i++)
		{
			inboxStyle.addLine(mPNList.get(mPNList.size()-i));
		}
		if(mPNList.size()>5)
		{
			inboxStyle.setSummaryText("+"+(mPNList.size()-5));
		}
		notification
    		.setContentTitle(title)
    		.setContentText(alert)
        	.setDefaults(defaults)
        	.setNumber(mPNList.size())
        	.setStyle(inboxStyle)
			.setAutoCancel(true);
	}
}
