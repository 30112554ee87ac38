package com.ea.eadp.pushnotification.forwarding;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.eadp.pushnotification.services.AndroidPushService;
import com.ea.eadp.pushnotification.services.IPushService;
import com.ea.nimble.Log;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@link IntentService} is called after receiving a GCM push notification.
 * <p/>
 * Incoming messages are, if {@link #displayNotification(Bundle)} allows it, broadcast as
 * <code>"com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST"</code> while the app is in the foreground,
 * or posted as a system notification whose tap sends that broadcast while the app is in the background.
 * <p/>
 * The system notification can be customized by overriding {@link #customizeNotification(NotificationCompat.Builder, Bundle)}.
 */
public class GcmIntentService extends IntentService
{
	private static final String LOG_TAG = "GcmIntentService";

	/**
	 * The PushIntentExtraKeys interface defines keys are to be used when extracting data from the GCM push notification intent.
	 */
	public interface PushIntentExtraKeys
	{
		String DEEP_LINK_URL = "deepLinkUrl";
		String PN_TYPE = "pnType";
		String PUSH_ID = "pushId";
		String COLLAPSE_KEY = "collapse_key";
		/**
		 * The value is a decimal string of EnsEventFlags bits; if it is absent or unparseable,
		 * ALL_ENABLED applies.
		 */
		String ENS_EVENTS = "ensEvents";
		String ALERT = "alert";
	}

	/**
	 * Flags for ENS tracking events.
	 */
	public interface EnsEventFlags
	{
		/** ENS tracking events disabled. */
		final int ALL_DISABLED = 0b00;
		// 0 -> False, False

		/** Click events enabled; Received events disabled. */
		final int CLICK_ENABLED = 0b01;
		// 1 -> False, True

		/** Click events disabled; Received events enabled. */
		final int RECEIVED_ENABLED = 0b10;
		// 2 -> True, False

		/** ENS tracking events enabled. This is the default setting. */
		final int ALL_ENABLED = 0b11;
	}

	private IPushService pushManager;

	/**
	 * The name passed to super names the IntentService worker thread; intents are handled one at a
	 * time on it.
	 */
	public GcmIntentService()
	{
		super(LOG_TAG);
	}

	/**
	 * Runs on the worker thread. It is final, so subclasses change message handling through
	 * onHandleMessage, and the wake lock is still released after it returns.
	 */
	@Override
	final protected void onHandleIntent(Intent intent)
	{
		final Bundle extras = intent.getExtras();
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());

		// The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Empty bundles and unrecognized message types skip all handling and go straight to the
		// wake-lock release below.
		if (!extras.isEmpty())
		{ // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
				Log.Helper.LOGI(LOG_TAG, "Error received: " + extras.toString());
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
				Log.Helper.LOGI(LOG_TAG, "Deleted messages on server: " + extras.toString());
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				onHandleMessage(intent);
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	protected void onHandleMessage(Intent intent)
	{
		final Bundle extras = intent.getExtras();
		Log.Helper.LOGI(LOG_TAG, "Message received: " + extras.toString());

		// When this returns false nothing is shown or broadcast, but the received event below is
		// still recorded.
		if (displayNotification(extras))
		{
			// Posts notification or message broadcast depending on if app is in foreground or not
			postNotification(getApplicationContext(), extras);
		}

		// Get EnsEvent flag or assume all enabled
		int ensEventsFlag = EnsEventFlags.ALL_ENABLED;
		final String ensEventsFlagStr = extras.getString(PushIntentExtraKeys.ENS_EVENTS);

		if (ensEventsFlagStr != null)
		{
			try
			{
				// On failure the ALL_ENABLED default stays, so a malformed value still records
				// events.
				ensEventsFlag = Integer.parseInt(ensEventsFlagStr);
			}
			catch (NumberFormatException ex)
			{
				Log.Helper.LOGW(LOG_TAG, "ensEvents flag found but not parseable as integer");
			}
		}

		// Record the message back to ENS - sent directly in the foreground, persisted in the background
		if (extras.containsKey(PushIntentExtraKeys.PUSH_ID))
		{
			// Bit 1 is RECEIVED_ENABLED. For 0..3 this matches testing that bit: 2 and 3 record, 0
			// and 1 don't. Any value outside 0..3 also records.
			if (ensEventsFlag >= EnsEventFlags.RECEIVED_ENABLED || ensEventsFlag < EnsEventFlags.ALL_DISABLED)
			{
				if (pushManager == null)
				{
					// getHttpService returns null here; subclasses can override it to supply the
					// HTTP client.
					pushManager = new AndroidPushService(getApplicationContext(), getHttpService());
				}

				if (isInForeground())
				{
					pushManager.sendTrackingEvent(extras.getString(PushIntentExtraKeys.PUSH_ID),
					                              extras.getString(PushIntentExtraKeys.PN_TYPE),
					                              "NOTIFICATION_RECEIVED");
				}
				else
				{
					pushManager.persistTrackingEvent(extras.getString(PushIntentExtraKeys.PUSH_ID),
					                                 extras.getString(PushIntentExtraKeys.PN_TYPE),
					                                 "NOTIFICATION_RECEIVED");
				}
			}
		}
	}

	/**
	 * Posts either an Android notification message to the system or sends a broadcast notification to all registered broadcast listeners.
	 * If your application is in background then a user notification is posted to notification center.
	 * Otherwise, the push notification received intent is sent as a broadcast, to be received by broadcast receivers registered to
	 * <code>"com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST"</code>.
	 *
	 * @param pushNotificationIntentExtras Bundle of push notification extras
	 */
	@SuppressLint("InlinedApi")
	private void postNotification(Context context, Bundle pushNotificationIntentExtras)
	{
		Intent intent = new Intent("com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST");
		// FLAG_INCLUDE_STOPPED_PACKAGES allows delivery to packages which are in stopped state.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
		{
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}

		intent.putExtras(pushNotificationIntentExtras);

		// Foreground state is checked only now; a background notification's tap sends the
		// broadcast later, whatever the state is then.
		if (isInForeground())
		{
			sendBroadcast(intent);
		}
		else
		{
			// Post a system notification whose tap sends the push intent as a broadcast
			String pushId = pushNotificationIntentExtras.getString(PushIntentExtraKeys.PUSH_ID);
			int notificationId = 0;
			if (pushId != null)
			{
				// This is also the PendingIntent request code, so each pushId gets its own
				// PendingIntent. Colliding hashes or a missing pushId (0) share one, and
				// FLAG_UPDATE_CURRENT gives it the newest extras.
				notificationId = pushId.hashCode();
			}

			PendingIntent contentIntent = PendingIntent.getBroadcast(context, notificationId, intent,
			                                                         PendingIntent.FLAG_UPDATE_CURRENT);

			final NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
			notification.setContentIntent(contentIntent);
			customizeNotification(notification, pushNotificationIntentExtras);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			String collapseKey = pushNotificationIntentExtras.getString(PushIntentExtraKeys.COLLAPSE_KEY);

			if (collapseKey != null && !collapseKey.equalsIgnoreCase("do_not_collapse"))
			{
				// The tag plus fixed id 0 means a new message with the same collapse key replaces
				// the visible one.
				notificationManager.notify(collapseKey, 0, notification.build());
			}
			else
			{
				// Without a collapse key each pushId shows separately; messages lacking a pushId
				// all use id 0 and replace each other.
				notificationManager.notify(notificationId, notification.build());
			}
		}
	}

	/**
	 * Check if foreground process is running an activity the user can interact with or is background
	 */
	protected boolean isInForeground()
	{
		return PushLifecycleCallbacks.inForeground;
	}

	protected void customizeNotification(NotificationCompat.Builder notification, Bundle pushNotificationIntentExtras)
	{
		final String msg = pushNotificationIntentExtras.getString(PushIntentExtraKeys.ALERT);

		// The app must define string app_name: getIdentifier returns 0 when it is missing, and
		// getString(0) throws.
		Resources res = getApplicationContext().getResources();
		String packageName = getApplicationContext().getPackageName();
		// Prepare default values for some properties
		String title = getApplicationContext().getResources().getString(res.getIdentifier("app_name",
		                                                                                  "string",
		                                                                                  packageName));
		try
		{
			int pn_icon = res.getIdentifier("pn_icon", "drawable", packageName);
			notification.setSmallIcon(pn_icon);
		}
		catch (Exception e)
		{
			Log.Helper.LOGE(LOG_TAG, "PN NOT DISPLAYED: Unable to set application icon due to exception: " + e.toString());
		}

		// Build NotificationCompatBuild
		int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		// DEFAULT_VIBRATE needs the VIBRATE permission, so it is added only when this process
		// holds it.
		if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED)
		{
			defaults |= Notification.DEFAULT_VIBRATE;
		}

		// msg is null when the push has no alert key, leaving a notification with a title only.
		notification.setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg).setAutoCancel(true).setDefaults(defaults);
	}

	/**
	 * Determine if a system notification for a push message should be displayed.
	 *
	 * @param pn_bundle The push notification extra bundle
	 * @return Set to true if a system message should be displayed, or false if no system message should be displayed.
	 */
	protected boolean displayNotification(Bundle pn_bundle)
	{
		// default: always show system message.
		return true;
	}

	protected HttpService getHttpService()
	{
		return null;
	}
}
