/*
 * Tests of the push message intent service. Each message is delivered through TestHost.push, and
 * the test checks the notification the service posts, a tracking event sent to a local
 * TrackingServer and entries in PushNotificationImpl's tracking preferences. The service keeps its
 * message list and its in-game display flag in statics that outlive a test, so setUp resets both.
 * The server is started before each test and stopped after it. shown reads the notification posted
 * under the service's own notification id and returns null when nothing was posted.
 */
package com.ea.scrabble.gcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ea.nimble.pushtng.PushNotificationImpl;
import com.ea.scrabble.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tracking.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class ScrabbleGcmIntentServiceTest {
    private TrackingServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A server on the fixed port 8733 receives the tracking events. It is stopped in tearDown
        // so the next test can start its own on the same port.
        server = new TrackingServer(8733);
        app = RuntimeEnvironment.getApplication();
        // Emptying the static list makes message counts and inbox lines start from zero in every
        // test.
        ScrabbleGcmIntentService.mPNList.clear();
        ScrabbleGcmIntentService.mDisplayPushNotesInGame = true;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void push(String alert, String pushId, String pnType) {
        // Wraps the three values as intent extras and delivers them to the service. A null pushId
        // or pnType is passed through as it stands.
        TestHost.push(TestHost.extras("alert", alert, "pushId", pushId, "pnType", pnType), ScrabbleGcmIntentService.class);
    }

    private Notification shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(ScrabbleGcmIntentService.mNotificatonID);
    }

    private SharedPreferences tracked() {
        return app.getSharedPreferences(PushNotificationImpl.TRACKING_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Test
    public void messageIsShownTrackedAndRecorded() {
        // A single message must post a notification titled "Word Game" with the alert as text and
        // number 1, and write the "true" marker. It must also send one tracking event naming
        // pushId 42 and store tracking entries keyed as pushId_type for both receipt and display.
        push("Your turn", "42", "turn");

        Notification notification = shown();
        assertEquals("Word Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your turn", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, notification.number);
        assertEquals("true", app.getSharedPreferences("PushNotification", 0).getString("PushNotification", null));

        assertEquals(1, server.events().size());
        assertTrue(server.events().get(0).contains("\"pushId\":\"42\""));
        assertTrue(tracked().getString("42_NIMBLESTANDARD::PN_RECEIVED", "").contains("\"trackingType\":\"NIMBLESTANDARD::PN_RECEIVED\""));
        assertTrue(tracked().getString("42_NIMBLESTANDARD::PN_SHOWN_TO_USER", "").contains("\"NIMBLESTANDARD::KEY_PN_MESSAGE_TYPE\":\"turn\""));
    }

    @Test
    public void inboxShowsTheNewestFiveAndCountsTheRest() {
        // Seven messages without a pushId give an inbox of the five newest, newest first (m6 down
        // to m2). The summary is "+2" for the 7 - 5 older ones and number stays at all 7, while
        // nothing is tracked because no pushId was given.
        for (int i = 0; i < 7; i++) {
            push("m" + i, null, null);
        }

        Notification notification = shown();
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertArrayEquals(new String[] {"m6", "m5", "m4", "m3", "m2"}, java.util.Arrays.stream(lines).map(CharSequence::toString).toArray());
        assertEquals("+2", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals(7, notification.number);
        assertTrue(tracked().getAll().isEmpty());
    }

    @Test
    public void disabledPushDoesNothing() {
        // With "Enabled" false in the PushNotification preferences, a message posts nothing and
        // tracks nothing.
        app.getSharedPreferences("PushNotification", 0).edit().putBoolean("Enabled", false).commit();

        push("Your turn", "42", "turn");

        assertNull(shown());
        assertTrue(server.events().isEmpty());
        assertTrue(tracked().getAll().isEmpty());
    }

    @Test
    public void inGameDisplayOffBroadcastsAtOnce() {
        // With in-game display off, the message is forwarded as an intent carrying the "true"
        // marker and the alert instead of being posted. Receipt is still tracked, but display to
        // the user is not.
        ScrabbleGcmIntentService.mDisplayPushNotesInGame = false;

        push("Your turn", "42", "turn");

        assertNull(shown());
        Intent forwarded = TestHost.forwarded().get(0);
        assertEquals("true", forwarded.getStringExtra("PushNotification"));
        assertEquals("Your turn", forwarded.getStringExtra("alert"));
        assertNull(tracked().getString("42_NIMBLESTANDARD::PN_SHOWN_TO_USER", null));
        assertTrue(tracked().contains("42_NIMBLESTANDARD::PN_RECEIVED"));
    }
}
