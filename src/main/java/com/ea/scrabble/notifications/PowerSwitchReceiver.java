/*
 * Reloads notifications through NotificationManagerHelper on boot or the HTC quick-boot power-on
 * action, and saves them on shutdown or HTC quick-boot power-off; every other action is ignored.
 */
package com.ea.scrabble.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerSwitchReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("LocalNotes", "onPowerSwitchReceive");

        switch(intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED:
            case "com.htc.intent.action.QUICKBOOT_POWERON":
                NotificationManagerHelper.LoadNotifications(context);
                break;

            case Intent.ACTION_SHUTDOWN:
            case "com.htc.intent.action.QUICKBOOT_POWEROFF":
                NotificationManagerHelper.SaveNotifications(context);
                break;

            default:
                break;
        }
    }
}
