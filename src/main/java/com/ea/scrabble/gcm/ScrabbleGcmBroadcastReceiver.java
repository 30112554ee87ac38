/*
 * Supplies its base push receiver with the class name of ScrabbleGcmIntentService as the intent
 * service to use.
 */
package com.ea.scrabble.gcm;

import com.ea.eadp.pushnotification.forwarding.GcmBroadcastReceiver;

public class ScrabbleGcmBroadcastReceiver extends GcmBroadcastReceiver
{
    @Override
    protected String getIntentServiceName()
    {
        return ScrabbleGcmIntentService.class.getName();
    }
}
