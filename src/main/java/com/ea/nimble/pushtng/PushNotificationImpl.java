package com.ea.nimble.pushtng;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

/**
 * Keeps push tracking records until they are sent: each one is stored as JSON under its key.
 */
public class PushNotificationImpl
{
    public static final String TRACKING_PREFERENCES = "com.ea.nimble.pushtng.tracking";

    public static void persistTrackingData(Context context, Map<String, String> trackingData, String key)
    {
        context.getSharedPreferences(TRACKING_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(key, new JSONObject(trackingData).toString())
                .commit();
    }
}
