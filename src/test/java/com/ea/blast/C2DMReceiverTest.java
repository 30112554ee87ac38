/*
 * Sends registration and message broadcasts through C2DMReceiver under Robolectric, with its
 * native methods shadowed to record into NativeCalls. Each test checks which engine call a
 * broadcast reaches and which notifications appear. The game's state is set per test: no
 * MainActivity at all, a running one, or one that was paused and stopped. setUp resets
 * MainActivity's static fields, both pending message queues and the call log before every test.
 */
package com.ea.blast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ea.NativeCalls;
import com.ea.scrabble.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = C2DMReceiverTest.Engine.class)
public class C2DMReceiverTest {

    @Implements(C2DMReceiver.class)
    public static class Engine extends ShadowBroadcastReceiver {
        @Implementation
        protected static void NativeOnMessage(Intent intent, String message) { NativeCalls.record("OnMessage", message); }

        @Implementation
        protected static void NativeOnPendingMessage(Intent intent, String message, int srcModulePtr, int listenerPtr) {
            NativeCalls.record("OnPendingMessage", message, srcModulePtr, listenerPtr);
        }

        @Implementation
        protected static void NativeOnRegistered(String registrationId) { NativeCalls.record("OnRegistered", registrationId); }

        @Implementation
        protected static void NativeOnRegistrationError(String error) { NativeCalls.record("OnRegistrationError", error); }

        @Implementation
        protected static void NativeOnUnregistered() { NativeCalls.record("OnUnregistered"); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager bar;

    @Before
    public void setUp() {
        MainActivity.activityExists = false;
        MainActivity.instance = null;
        // Both pending queues are emptied before each test, so messages queued by one test cannot
        // be replayed in the next.
        new C2DMReceiver().ClearPendingStartupMessages();
        C2DMReceiver.instance.ClearPendingBackgroundMessages();
        NativeCalls.calls.clear();
        bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Draining the main looper delivers the broadcast before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent registration(String... keysAndValues) {
        return new Intent(C2DMReceiver.ACTION_REGISTRATION).putExtras(TestHost.extras(keysAndValues));
    }

    private static Intent message(String text) {
        // The text goes under the extra "eamobile-message_en"; the running-game test shows that
        // %20 in it reaches the engine as a space.
        return new Intent(C2DMReceiver.ACTION_RECEIVE).putExtra("eamobile-message_en", text);
    }

    @Test
    public void registrationReachesTheMatchingCallbackInOrder() {
        // The error key wins over the others, and unregistered wins over registration_id. An
        // intent with none of the three reaches no callback, so four broadcasts give three calls.
        send(registration("error", "SERVICE_NOT_AVAILABLE", "unregistered", "x", "registration_id", "r"));
        send(registration("unregistered", "x", "registration_id", "r"));
        send(registration("registration_id", "reg-1"));
        send(registration());

        assertEquals(List.of("OnRegistrationError(SERVICE_NOT_AVAILABLE)", "OnUnregistered", "OnRegistered(reg-1)"), NativeCalls.calls);
    }

    @Test
    public void messageReachesTheRunningGame() {
        // With instance set, the game counts as running, so the message goes straight to
        // OnMessage, decoded, and no notification is posted.
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeCalls.calls.clear();

        send(message("Your%20turn"));

        assertEquals(List.of("OnMessage(Your turn)"), NativeCalls.calls);
        assertEquals(0, bar.size());
    }

    @Test
    public void messagesBeforeTheGameAreQueuedNotifiedAndReplayed() {
        // With no activity, each message is queued for startup and gets its own notification under
        // the startup tag, with ids 1 and 2 in arrival order, and the engine hears nothing yet.
        send(message("first"));
        send(message("second"));

        assertEquals(List.of(), NativeCalls.calls);
        assertNotNull(bar.getNotification(C2DMReceiver.C2DM_NOTIFICATION_STARTUP_TAG, 1));
        assertNotNull(bar.getNotification(C2DMReceiver.C2DM_NOTIFICATION_STARTUP_TAG, 2));

        // Replay sends the queued messages in arrival order and passes both pointer values with
        // each one.
        C2DMReceiver.instance.NotifyPendingStartupPushNotifications(7, 8);
        assertEquals(List.of("OnPendingMessage(first, 7, 8)", "OnPendingMessage(second, 7, 8)"), NativeCalls.calls);

        // Once the bar and the queue are cleared, a second replay records nothing.
        C2DMReceiver.instance.ClearOSNotificationBarStartup(app);
        C2DMReceiver.instance.ClearPendingStartupMessages();
        assertEquals(0, bar.size());
        NativeCalls.calls.clear();
        C2DMReceiver.instance.NotifyPendingStartupPushNotifications(7, 8);
        assertEquals(List.of(), NativeCalls.calls);
    }

    @Test
    public void messagesWhileStoppedAreQueuedAsBackgroundMessages() {
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        // Paused and stopped, the game exists but is not shown, so the message takes the
        // background path. It gets a notification under the background tag and none under the
        // startup tag.
        game.pause().stop();
        NativeCalls.calls.clear();

        send(message("later"));
        assertEquals(List.of(), NativeCalls.calls);
        assertNotNull(bar.getNotification(C2DMReceiver.C2DM_NOTIFICATION_BACKGROUND_TAG, 1));
        assertNull(bar.getNotification(C2DMReceiver.C2DM_NOTIFICATION_STARTUP_TAG, 1));

        // Background messages are replayed through OnMessage, not OnPendingMessage, and carry no
        // pointer values.
        C2DMReceiver.instance.NotifyPendingBackgroundPushNotifications();
        assertEquals(List.of("OnMessage(later)"), NativeCalls.calls);
        C2DMReceiver.instance.ClearOSNotificationBarBackground(app);
        assertEquals(0, bar.size());
    }
}
