package com.ea.eadp.pushnotification.forwarding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM push broadcasts and hands each one, under a wake lock, to the intent service that
 * getIntentServiceName names; the service releases the lock with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ComponentName service = new ComponentName(context.getPackageName(), getIntentServiceName());
		startWakefulService(context, new Intent(intent).setComponent(service));
	}

	protected String getIntentServiceName()
	{
		return GcmIntentService.class.getName();
	}
}
