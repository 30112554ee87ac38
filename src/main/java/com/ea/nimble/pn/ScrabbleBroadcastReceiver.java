/*
 * Receives push broadcasts and tells the GCM base receiver to hand them to
 * ScrabbleGCMIntentService.
 */
package com.ea.nimble.pn;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class ScrabbleBroadcastReceiver extends GCMBroadcastReceiver
{
    @Override
    protected String getGCMIntentServiceClassName(Context context)
    {
        return ScrabbleGCMIntentService.class.getName();
    }
}
