package com.ea.eadp.pushnotification.forwarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the <code>"com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST"</code> that the
 * push services send, at once or when their notification is tapped, and opens the game's launcher
 * activity with the push's extras.
 */
public class ForwardedPushReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launch.putExtras(intent);
		// A receiver has no task of its own; with these flags a running game comes to the front
		// instead of starting a second time.
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(launch);
	}
}
