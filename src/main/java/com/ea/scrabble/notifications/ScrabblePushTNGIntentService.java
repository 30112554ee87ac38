/*
 * Passes each push message on to the inherited GCM handling only while the player's push setting,
 * read again for every message, is on.
 */
package com.ea.scrabble.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ea.eadp.pushnotification.forwarding.GcmIntentService;

public class ScrabblePushTNGIntentService extends GcmIntentService {

    @Override
    protected void onHandleMessage(Intent pushMessage) {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("PushNotification", Context.MODE_PRIVATE);
        // A missing "Enabled" key counts as on, so messages pass until the setting is first stored
        // as false.
        boolean pushIsEnabled = preferences.getBoolean("Enabled", true);

        Log.i("ScrabbleActivity", "onHandleMessage: " + pushIsEnabled);

        // Drop the message when the player has turned push notifications off
        if (pushIsEnabled) {
            super.onHandleMessage(pushMessage);
        }
    }
}
