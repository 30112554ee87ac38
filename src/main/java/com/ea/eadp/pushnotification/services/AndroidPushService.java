/*
 * Reports a push message's tracking event as a JSON object of push id, push type, event type and
 * current time. The event is either posted at once to the URL in the app's manifest meta-data, or
 * stored in private preferences for later. Sending only logs its failures, so callers never get an
 * exception from it.
 */
package com.ea.eadp.pushnotification.services;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ea.eadp.http.services.AndroidHttpService;
import com.ea.eadp.http.services.HttpService;
import com.ea.nimble.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts tracking events as JSON to the endpoint that the manifest's meta-data TRACKING_URL names,
 * or keeps them in the app's preferences, under pushId_eventType, to be sent later.
 */
public class AndroidPushService implements IPushService
{
	private static final String LOG_TAG = "AndroidPushService";
	public static final String TRACKING_URL = "com.ea.eadp.pushnotification.TRACKING_URL";
	public static final String PENDING_EVENTS = "com.ea.eadp.pushnotification.pendingEvents";

	private final Context mContext;
	private final HttpService mHttpService;

	/**
	 * Without an HTTP client of the caller's, the plain Android one is used.
	 */
	public AndroidPushService(Context context, HttpService httpService)
	{
		mContext = context;
		mHttpService = (httpService != null) ? httpService : new AndroidHttpService();
	}

	@Override
	public void sendTrackingEvent(String pushId, String pnType, String eventType)
	{
		try
		{
			// An app without meta-data gives a null bundle here, and the NullPointerException
			// lands in the catch below like any network failure.
			String url = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(TRACKING_URL);
			int status = mHttpService.post(url, "application/json", toJson(pushId, pnType, eventType));
			// Any status, an error one included, is logged as sent; only exceptions count as not
			// sent.
			Log.Helper.LOGI(LOG_TAG, "Tracking event " + eventType + " for " + pushId + " sent: HTTP " + status);
		}
		catch (Exception e)
		{
			Log.Helper.LOGE(LOG_TAG, "Tracking event " + eventType + " for " + pushId + " not sent: " + e);
		}
	}

	@Override
	public void persistTrackingEvent(String pushId, String pnType, String eventType)
	{
		// Under the key pushId_eventType, a second event of the same type for the same push
		// replaces the first; commit writes before returning.
		mContext.getSharedPreferences(PENDING_EVENTS, Context.MODE_PRIVATE).edit()
				.putString(pushId + "_" + eventType, toJson(pushId, pnType, eventType))
				.commit();
	}

	private static String toJson(String pushId, String pnType, String eventType)
	{
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("pushId", pushId);
		event.put("pnType", pnType);
		event.put("eventType", eventType);
		event.put("timestamp", System.currentTimeMillis());
		return new JSONObject(event).toString();
	}
}
