/*
 * Handles the broadcasts that drive a local notification: each intent carries a
 * StackableNotification nested in a Bundle under "bundleKey", and its action string picks show,
 * open or dismiss. Before acting, the receiver puts the notification back into
 * NotificationManagerHelper's cache if it is missing there. It then sets the matching flag and
 * does one of three things: it issues the status bar notification, it launches the app and
 * broadcasts a dismiss, or it cancels the notification. Action builds the intents and maps action
 * strings back to constants, so senders and this receiver agree on both the action names and the
 * extra's key.
 */
package com.ea.scrabble.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "LocalNotes";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Get notification from intent; it is wrapped into a nested bundle.
        Bundle extra = intent.getBundleExtra("bundleKey");
        // A missing outer bundle gives null instead of throwing, so a bare intent and an intent
        // without the parcel both end at the early return below.
        StackableNotification notification = (extra == null) ? null : extra.getParcelable(StackableNotification.KEY);
        
        if (notification == null) {
            Log.i(LOG_TAG, "onReceive(): no notification received to process");
            return;
        }

        // Any cache failure is swallowed so the action handling below still runs.
        try {
            // Put the notification back into the cache if it is missing there.
            if (NotificationManagerHelper.getNotificationCache().get(notification.getId()) == null) {
                Log.w(LOG_TAG, "onReceive(): notification is absent from cache: " + notification.toString());
                NotificationManagerHelper.getNotificationCache().put(notification.getId(), notification);
            }
        }
        catch (Exception e) {
            // Do nothing.
        }

        // What the local notification wants?
        String action = intent.getAction();
        Action a = Action.get(action);
        switch (a) {
            case SHOW:
                // The flag is set before the focus check, so it is true even when the status bar
                // notification is held back.
                notification.isShown = true;

                // Don't issue the status bar notification while the app has focus.
                if (UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.hasWindowFocus()) {
                    Log.d(LOG_TAG, "onReceive(): activity has focus, not showing notification");
                    return;
                }

                Log.d(LOG_TAG, "onReceive(): notification shown");
                NotificationManagerHelper.issue(context, notification);
                break;

            case OPEN:
                notification.isOpened = true;

                Log.d(LOG_TAG, "onReceive(): notification opened");

                // Open app.
                Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                context.startActivity(appIntent);

                // Close notification.
                context.sendBroadcast(Action.DELETE.newIntent(notification));
                break;

            case DELETE:
                notification.isDismissed = true;

                Log.d(LOG_TAG, "onReceive(): notification dismissed");
                
                // Cancel errors are swallowed; the dismissed flag is already set by then.
                try {
                    NotificationManagerHelper.cancel(context, notification);
                }
                catch (Exception e) {

                }
                break;

            default:
                break;
        }
    }

    public enum Action {
        SHOW,
        OPEN,
        DELETE;

        public Intent newIntent() {
            return newIntent(null);
        }

        public Intent newIntent(StackableNotification notification) {
            // The action string comes from toString, for example
            // com.ea.scrabble.notifications.action.SHOW.
            Intent intent = new Intent(this.toString());

            if (notification != null) {
                // The notification is wrapped into a nested bundle.
                Bundle hackBandle = new Bundle();
                hackBandle.putParcelable(StackableNotification.KEY, notification);

                intent.putExtra("bundleKey", hackBandle);
            }

            return intent;
        }

        @Override
        public String toString() {
            // Joins the package name, the lower-cased simple class name and the constant name,
            // which %S upper-cases, giving for example
            // "com.ea.scrabble.notifications.action.OPEN".
            return String.format(Locale.ENGLISH,
                    "%s.%s.%S",
                    this.getClass().getPackage().getName(),
                    this.getClass().getSimpleName().toLowerCase(Locale.ENGLISH),
                    this.name());
        }

        /**
         * Compares the action against each constant's toString, ignoring case; an unknown or null
         * action gives null.
         */
        public static NotificationReceiver.Action get(String action) {
            for (NotificationReceiver.Action a : NotificationReceiver.Action.values()) {
                if (a.toString().equalsIgnoreCase(action)) {
                    return a;
                }
            }
            return null;
        }
    }
}
