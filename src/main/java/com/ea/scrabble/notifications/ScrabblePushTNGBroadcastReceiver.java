/*
 * Gives the inherited GCM receiver the Scrabble intent service's class name as the service to use.
 */
package com.ea.scrabble.notifications;

import com.ea.eadp.pushnotification.forwarding.GcmBroadcastReceiver;

public class ScrabblePushTNGBroadcastReceiver extends GcmBroadcastReceiver {

    @Override
    protected String getIntentServiceName() {
        return ScrabblePushTNGIntentService.class.getName();
    }
}
