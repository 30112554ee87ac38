package com.ea.nimble;

import android.app.Notification;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Implement this class to customizing the local notification before they are displayed.
 */

public interface INimbleLocalNotificationCustomizer {

    /**
     * Called by the Nimble SDK to customize a {@link Notification} before it is shown.
     *
     * @param notificationBuilder
     *            the {@link Notification.Builder} for modification.
     * @param notificationData
     *            the extra data of an local notification set by the game.
     *
     */
    void customizeLocalNotification(Notification.Builder notificationBuilder, Bundle notificationData);

    /**
     * Called by the Nimble SDK to customize a {@link android.support.v4.app.NotificationCompat.Builder} before it is shown.
     *
     * @param notificationBuilder
     *            the {@link android.support.v4.app.NotificationCompat} for modification.
     * @param notificationData
     *            the extra data of an local notification set by the game.
     */
    void customizeLocalNotification(NotificationCompat.Builder notificationBuilder, Bundle notificationData);
}
