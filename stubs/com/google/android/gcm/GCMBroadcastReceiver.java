/*
 * Stand-in for the old GCM client library's receiver (a push service, not rebuilt): hands each
 * push broadcast to the intent service that getGCMIntentServiceClassName names.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        Log.i("GCMBroadcastReceiver", "onReceive " + intent.getAction() + " -> " + className);
        context.startService(new Intent(intent).setClassName(context, className));
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
