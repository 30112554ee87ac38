/*
 * Sends push messages through the delivery path that TestHost.push reproduces: the RECEIVE
 * broadcast and then the forwarding intent service. Each test checks three possible results: a
 * forwarded broadcast, a shown notification, and a tracking event that is either posted to a local
 * server or saved in shared preferences. Whether the game is resumed decides between forwarding
 * and notifying, and between posting and saving the event. Each test launches the game first and
 * stops the server afterwards so the next test can open the same port.
 */
package com.ea.eadp.pushnotification.forwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.eadp.pushnotification.services.AndroidPushService;
import com.ea.scrabble.TestHost;
import com.ea.scrabble.notifications.ScrabblePushTNGIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import tracking.TrackingServer;

/**
 * The EADP push service, through the PushTNG service that only forwards to it.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private TrackingServer server;
    private Application app;
    private ActivityController<?> game;

    @Before
    public void setUp() throws Exception {
        // events() gives the tracking payloads this server received, which the assertions search
        // as strings.
        server = new TrackingServer(8733);
        // launch() leaves the game resumed, which foregroundMessageIsForwardedAndTracked confirms
        // through PushLifecycleCallbacks.inForeground.
        game = TestHost.launch();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stopping the server releases its port for the next test's setUp.
        server.stop();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Tracking events held back are stored here under keys of the form pushId_EVENTTYPE; the
     * background test reads p2_NOTIFICATION_RECEIVED.
     */
    private SharedPreferences persisted() {
        return app.getSharedPreferences(AndroidPushService.PENDING_EVENTS, Context.MODE_PRIVATE);
    }

    @Test
    public void foregroundMessageIsForwardedAndTracked() {
        assertTrue(PushLifecycleCallbacks.inForeground);

        TestHost.push(TestHost.extras("alert", "Your turn", "pushId", "p1", "pnType", "turn"), ScrabblePushTNGIntentService.class);

        List<Intent> sent = TestHost.forwarded();
        // In the foreground the message is passed on as exactly one forwarding broadcast carrying
        // the original extras, and one NOTIFICATION_RECEIVED event naming its pushId reaches the
        // server.
        assertEquals(1, sent.size());
        assertEquals("Your turn", sent.get(0).getStringExtra("alert"));
        assertEquals(1, server.events().size());
        assertTrue(server.events().get(0), server.events().get(0).contains("\"pushId\":\"p1\""));
        assertTrue(server.events().get(0).contains("\"eventType\":\"NOTIFICATION_RECEIVED\""));
    }

    @Test
    public void backgroundMessageIsNotifiedTrackingPersistedAndATapOpensTheGame() throws Exception {
        // Pausing the game turns inForeground off, which switches the service to showing a
        // notification.
        game.pause();
        assertFalse(PushLifecycleCallbacks.inForeground);

        TestHost.push(TestHost.extras("alert", "Your turn", "pushId", "p2", "pnType", "turn"), ScrabblePushTNGIntentService.class);

        assertTrue(TestHost.forwarded().isEmpty());
        // The notification id is the pushId's String.hashCode, so a later message with the same
        // pushId and no tag would replace it.
        Notification shown = shadowOf(notifications()).getNotification("p2".hashCode());
        assertEquals("Word Game", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your turn", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getResources().getIdentifier("pn_icon", "drawable", app.getPackageName()), shown.getSmallIcon().getResId());
        // The forward broadcast is sent only when the notification is tapped; idling the main
        // looper lets its receivers run and start the game.
        shown.contentIntent.send();
        assertEquals("Your turn", TestHost.forwarded().get(0).getStringExtra("alert"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The tap reopens the game's own activity with the push extras and
        // FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top receives the intent instead of a
        // new one being created.
        assertEquals(game.get().getComponentName(), opened.getComponent());
        assertEquals("Your turn", opened.getStringExtra("alert"));
        assertEquals("p2", opened.getStringExtra("pushId"));
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        // In the background the event is not posted but saved under p2_NOTIFICATION_RECEIVED,
        // including the message's pnType.
        assertTrue(server.events().isEmpty());
        assertTrue(persisted().getString("p2_NOTIFICATION_RECEIVED", "").contains("\"pnType\":\"turn\""));
    }

    @Test
    public void collapseKeyTagsTheNotification() throws Exception {
        game.pause();

        // A collapse_key becomes the notification tag, and the value do_not_collapse gives no tag;
        // neither message has a pushId, and both are shown at id 0, told apart only by the tag.
        TestHost.push(TestHost.extras("alert", "A", "collapse_key", "turns"), ScrabblePushTNGIntentService.class);
        TestHost.push(TestHost.extras("alert", "B", "collapse_key", "do_not_collapse"), ScrabblePushTNGIntentService.class);

        assertEquals("A", shadowOf(notifications()).getNotification("turns", 0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("B", shadowOf(notifications()).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void ensEventsFlagDecidesTracking() {
        // Tracking is skipped for ensEvents 0 and 1 alike; a value that is neither, here x, leaves
        // tracking on.
        TestHost.push(TestHost.extras("pushId", "off", "ensEvents", "0"), ScrabblePushTNGIntentService.class);
        TestHost.push(TestHost.extras("pushId", "click", "ensEvents", "1"), ScrabblePushTNGIntentService.class);
        assertTrue(server.events().isEmpty());

        TestHost.push(TestHost.extras("pushId", "bad", "ensEvents", "x"), ScrabblePushTNGIntentService.class);
        assertEquals(1, server.events().size());
        assertTrue(server.events().get(0).contains("\"pushId\":\"bad\""));
    }

    @Test
    public void otherMessageTypesAndEmptyExtrasAreIgnored() {
        TestHost.push(TestHost.extras("message_type", "deleted_messages", "alert", "x", "pushId", "d"), ScrabblePushTNGIntentService.class);
        TestHost.push(TestHost.extras("message_type", "send_error", "alert", "x", "pushId", "e"), ScrabblePushTNGIntentService.class);
        // Runs the service directly on an intent with an empty extras bundle, skipping the
        // broadcast step that push() performs; nothing may be forwarded or tracked for it either.
        Robolectric.buildIntentService(ScrabblePushTNGIntentService.class, new Intent().putExtras(new Bundle()))
                .create().handleIntent();

        assertTrue(TestHost.forwarded().isEmpty());
        assertTrue(server.events().isEmpty());
    }

    @Test
    public void pushTngDropsMessagesWhenPushIsDisabled() {
        // commit() writes synchronously, so the disabled flag is stored before the push arrives.
        app.getSharedPreferences("PushNotification", Context.MODE_PRIVATE).edit().putBoolean("Enabled", false).commit();

        TestHost.push(TestHost.extras("alert", "Your turn", "pushId", "p3"), ScrabblePushTNGIntentService.class);

        assertTrue(TestHost.forwarded().isEmpty());
        assertTrue(server.events().isEmpty());
        // With push disabled the message is dropped before any tracking, so not even a pending
        // event is saved.
        assertNull(persisted().getString("p3_NOTIFICATION_RECEIVED", null));
    }
}
