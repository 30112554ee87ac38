package com.ea.scrabble.notifications;

import com.ea.nimble.pushtng.NimblePushTNGBroadcastReceiver;

/**
 * Must name the Scrabble service subclass so its enabled-preference check applies to incoming
 * pushes.
 */
public class ScrabblePushTNGBroadcastReceiver extends NimblePushTNGBroadcastReceiver {

    @Override
    protected String getIntentServiceName() {
        return ScrabblePushTNGIntentService.class.getName();
    }
}
