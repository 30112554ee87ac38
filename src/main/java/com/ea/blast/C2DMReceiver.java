/*
 * Receives push broadcasts and passes them to native code, either straight away or after queueing
 * them when the activity is absent or stopped. onReceive sends registration results to one native
 * callback and incoming messages to HandleMessage. HandleMessage reads MainActivity's static
 * instance and lifecycle state to choose the path. Queued intents stay in two static lists, each
 * paired with tagged OS notifications whose ids are the list size at posting time. Callers later
 * replay a list through a Notify method, remove its notifications with ClearOSNotificationBar*,
 * and only then empty it with ClearPending*, because clearing the bar reads the current size.
 */
package com.ea.blast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class C2DMReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG					= "EAMCore/C2DMReceiver";
	/**
	 * Both flags are compile-time false, so LogInfo and LogError print nothing as written.
	 */
	private static final boolean LOG_INFO_ENABLED		= false;
	private static final boolean LOG_ERROR_ENABLED		= false;

	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	public static final String C2DM_NOTIFICATION_STARTUP_TAG = "c2dm-notification-startup-tag";
	public static final String C2DM_NOTIFICATION_BACKGROUND_TAG = "c2dm-notification-background-tag";

	/**
	 * Static, so queued intents outlive the receiver object that got them. The startup list holds
	 * messages that arrived before any activity existed; the background list holds those that
	 * arrived while it was stopped.
	 */
	private static List<Intent> sUnhandledStartupMessages = new ArrayList<Intent>();
	private static List<Intent> sUnhandledBackgroundMessages = new ArrayList<Intent>();

	public C2DMReceiver()
	{
		LogInfo("C2DMReceiver Constructor");
		// instance is reassigned on every construction, so it refers to the most recently built
		// receiver.
		instance = this;
	}

	public static C2DMReceiver instance;
	
	private static void LogInfo(String msg)
	{
		if (LOG_INFO_ENABLED)
		{
			Log.i(LOG_TAG, msg);
		}
	}
	
	private static void LogError(String msg)
	{
		if (LOG_ERROR_ENABLED)
		{
			Log.e(LOG_TAG, msg);
		}
	}
	private static native void NativeOnMessage(Intent intent, String messageStr);
	/**
	 * srcModulePtr and listenerPtr are passed through to native code unchanged.
	 */
	private static native void NativeOnPendingMessage(Intent intent, String messageStr, int srcModulePtr, int listenerPtr);
	private static native void NativeOnRegistered(String registrationId);
	private static native void NativeOnRegistrationError(String error);
	private static native void NativeOnUnregistered();

	public void ClearPendingStartupMessages()
	{
	    sUnhandledStartupMessages.clear();
	}
	public void ClearPendingBackgroundMessages()
	{
	    sUnhandledBackgroundMessages.clear();
	}
	/**
	 * Replays each queued startup intent and its decoded payload to NativeOnPendingMessage without
	 * removing it, so call ClearPendingStartupMessages afterwards. If the native library is not
	 * linked, the first call throws UnsatisfiedLinkError and the remaining intents are skipped.
	 */
	public void NotifyPendingStartupPushNotifications(int srcModulePtr, int listenerPtr)
	{
	    LogInfo("NotifyPendingStartupPushNotifications");
	    try
	    {
	        for(Intent curPendingMessage : sUnhandledStartupMessages)
	        {
	            String payload = ExtractPayload(curPendingMessage);
	            LogInfo("pending Message "+payload);
	            NativeOnPendingMessage(curPendingMessage, payload, srcModulePtr, listenerPtr);
	        }
	    }
	    catch(UnsatisfiedLinkError e)
	    {
	        LogInfo("C2DMReceiver:NotifyPendingPushNotifications : unsatisfied link");
	    }
	}

    /**
     * Replays the background queue through NativeOnMessage, the same callback used for live
     * messages, so native code sees these as ordinary arrivals.
     */
    public void NotifyPendingBackgroundPushNotifications()
    {
        LogInfo("NotifyPendingBackgroundPushNotifications");
        try
        {
            for(Intent curPendingMessage : sUnhandledBackgroundMessages)
            {
                String payload = ExtractPayload(curPendingMessage);
                LogInfo("Message "+payload);
                NativeOnMessage(curPendingMessage, payload);
            }
        }
        catch(UnsatisfiedLinkError e)
        {
            LogInfo("C2DMReceiver:NotifyPendingPushNotifications : unsatisfied link");
        }
    }
    private void NotifyPendingPushNotifications(List<Intent> unhandledMessages, int srcModulePtr, int listenerPtr)
    {
        LogInfo("NotifyPendingPushNotifications");
        try
        {
            for(Intent curPendingMessage : unhandledMessages)
            {
                String payload = ExtractPayload(curPendingMessage);
                LogInfo("pending Message "+payload);
                NativeOnPendingMessage(curPendingMessage, payload, srcModulePtr, listenerPtr);
            }
        }
        catch(UnsatisfiedLinkError e)
        {
            LogInfo("C2DMReceiver:NotifyPendingPushNotifications : unsatisfied link");
        }
    }

    @Override
	public void onReceive(Context context, Intent intent)
	{
		LogInfo("onReceive() - " + intent.getAction());
		String action = intent.getAction();
		if (action.equals(ACTION_REGISTRATION))
		{
			HandleRegistration(context, intent);
		}
		else if (action.equals(ACTION_RECEIVE))
		{
			HandleMessage(context, intent);
		}
		else
		{
			LogError("Unexpected action: " + action);
		}
	}
	
	/**
	 * Returns the URL-decoded value of the first extra, in keySet iteration order, whose key
	 * begins with "eamobile-message". With no such key, or when decoding throws, the result is the
	 * empty string. Example: a value of "Hi%20there" yields "Hi there".
	 */
	protected String ExtractPayload(Intent notificationIntent)
	{
		String payload = "";
		
		Bundle notificationBundle = notificationIntent.getExtras();
		Set<String> keyset = notificationBundle.keySet();
		for (String key : keyset)
		{
			if (key.startsWith("eamobile-message"))
			{
				try
				{
					payload = URLDecoder.decode(notificationBundle.getString(key), "UTF-8");
				}
				catch (Exception e)
				{
				}
				// The break comes after the first matching key even when decoding failed, so later
				// matching keys are never tried.
				break;
			}
		}
		return payload;
	}

	/**
	 * Builds the notification from the app label, the app's launch intent and the icon of the
	 * first activity that intent resolves to. Any failure is caught and only logged, and the
	 * intent stays queued. listSize becomes the notification id.
	 */
	protected void GenerateNotification(Context context, String message, int listSize, String listTag)
	{
		try
		{
			String mainActivityPackageName = context.getPackageName();
			PackageManager pm = context.getPackageManager();
			ApplicationInfo android_info = pm.getApplicationInfo(mainActivityPackageName, 0);
			String title = pm.getApplicationLabel(android_info).toString();
			Intent mainIntend = pm.getLaunchIntentForPackage(mainActivityPackageName);
			List<ResolveInfo> intendList = pm.queryIntentActivities(mainIntend, 0);
			ResolveInfo mainActivityInfo = intendList.get(0);
			int iconId = mainActivityInfo.getIconResource();
			GenerateNotification(context, iconId, title, message, mainIntend, listSize, listTag);
		}
		catch (Exception e)
		{
			LogError("Failed to generate OS notification: " + e.toString());
		}
	}

	/**
	 * The tag and notificationId together identify the entry, so a new id for each queued message
	 * keeps earlier entries on screen instead of replacing them.
	 */
	protected void GenerateNotification(Context context, int iconId, String title, String message, Intent intent, int notificationId, String notificationTag)
	{
		LogInfo("GenerateNotification iconId="+iconId+" title="+title+" message="+message+" intent="+intent.toString()+" notificationId="+notificationId+" notificationTag="+notificationTag);
		Notification notification = new Notification(iconId, title, System.currentTimeMillis());
		// Auto-cancel removes the entry once the user taps it; the tap opens the given intent
		// through the PendingIntent.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, title, message, PendingIntent.getActivity(context, 0, intent, 0));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notificationTag, notificationId, notification);
	}
	
	private void HandleRegistration(Context context, Intent intent)
	{
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");
		
		try
		{
			// An error takes precedence over an unregistration, which takes precedence over a new
			// registration id. If none of the three extras is present, nothing reaches native
			// code.
			if(error != null)
			{
				LogInfo("Error: " + error);
				NativeOnRegistrationError(error);
			}
			else if (unregistered != null)
			{
				LogInfo("Unregistered: " + unregistered);
				NativeOnUnregistered();
			}
			else if (registrationId != null)
			{
				LogInfo("Registered: " + registrationId);
				NativeOnRegistered(registrationId);
			}
			else
			{
				LogError("Unexpected handleRegistration extras");
			}
		}
		catch(UnsatisfiedLinkError e)
		{
			LogInfo("C2DMReceiver:HandleRegistration : unsatisfied link");
		}
	}
	
	private void HandleMessage(Context context, Intent intent)
	{
		String payload = ExtractPayload(intent);
		try
		{
			// With no activity yet, the intent is queued for startup and posted with the new queue
			// length as its id: the first message gets id 1, the second id 2.
			if (MainActivity.instance == null) {
				sUnhandledStartupMessages.add(intent);
				GenerateNotification(context, payload, sUnhandledStartupMessages.size(), C2DM_NOTIFICATION_STARTUP_TAG);
			}
			else if (MainActivity.instance.IsActivityStopped()) {
				sUnhandledBackgroundMessages.add(intent);
				GenerateNotification(context, payload, sUnhandledBackgroundMessages.size(), C2DM_NOTIFICATION_BACKGROUND_TAG);
			}
			else {
				
	            LogInfo("handleMessage "+payload);
	            // The activity is running, so the message is delivered at once without queueing.
	            NativeOnMessage(intent, payload);
			}
		}
		catch(UnsatisfiedLinkError e)
		{
			LogInfo("C2DMReceiver:HandleMessage : unsatisfied link");
		}
	}

	/**
	 * Call this before ClearPendingStartupMessages, because the number of notifications to cancel
	 * comes from the queue's current size.
	 */
	public void ClearOSNotificationBarStartup(Context context)
	{
		ClearOSNotificationBar(context, C2DM_NOTIFICATION_STARTUP_TAG, sUnhandledStartupMessages.size());
	}

	public void ClearOSNotificationBarBackground(Context context)
	{
		ClearOSNotificationBar(context, C2DM_NOTIFICATION_BACKGROUND_TAG, sUnhandledBackgroundMessages.size());
	}

	private void ClearOSNotificationBar(Context context, String notificationTag, int notificationCount)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels ids from notificationCount down to 1, matching the ids HandleMessage posted.
		// With three queued messages it cancels 3, 2 and 1 under the tag; a count of zero cancels
		// nothing.
		for (int i = notificationCount; i > 0; --i) 
		{
			nm.cancel(notificationTag, i);
		}
	}
}
