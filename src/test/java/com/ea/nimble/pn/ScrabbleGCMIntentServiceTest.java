/*
 * Delivers push messages through ScrabbleGCMIntentService and checks three things: the single
 * notification it keeps, the text it picks by language, and the message ids it stores in its
 * component's cache persistence. The list of shown messages is static, so it is emptied before
 * each test. The game is launched and then left without window focus, the state in which messages
 * are shown.
 */
package com.ea.nimble.pn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ea.nimble.Persistence;
import com.ea.nimble.PersistenceService;
import com.ea.scrabble.TestHost;
import com.ea.scrabble.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrabbleGCMIntentServiceTest {
    private ActivityController<? extends Activity> game;

    @Before
    public void startGame() throws Exception {
        ScrabbleGCMIntentService.mPNList.clear();
        game = TestHost.launch();
        TestHost.focus(game.get(), false);
    }

    private static void push(String... keysAndValues) {
        TestHost.push(TestHost.extras(keysAndValues), ScrabbleGCMIntentService.class);
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every message uses the one id mNotificatonID, so a new message replaces the shown
        // notification rather than adding a second one.
        return shadowOf(manager).getNotification(ScrabbleGCMIntentService.mNotificatonID);
    }

    /**
     * The message ids stored so far, or null when none has been stored.
     */
    private static Object storedCampaigns() {
        return PersistenceService.getPersistenceForNimbleComponent(ScrabbleGCMIntentService.TAG, Persistence.Storage.CACHE)
                .getValue("GCMMessageId");
    }

    private static List<String> lines(Notification notification) {
        return Arrays.stream(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))
                .map(CharSequence::toString).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void messageInTheGameLanguageIsShownAndItsCampaignStored() {
        // The game-language text (en here) wins over the _all text, and its %20 is decoded to a
        // space.
        push("eamobile-message_en", "Hello%20there", "eamobile-message_all", "Hi", "messageId", "c1");

        Notification notification = shown();
        assertEquals("Hello there", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Word Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of("c1"), storedCampaigns());

        push("eamobile-message_all", "Second", "messageId", "c2");
        // A second message turns the notification into a list, newest first, with number set to
        // the count of two, and its id is appended after c1.
        assertEquals(List.of("Second", "Hello there"), lines(shown()));
        assertEquals(2, shown().number);
        assertEquals(List.of("c1", "c2"), storedCampaigns());
    }

    @Test
    public void messageWithoutTextForThisAppIsSuppressed() {
        // With only a German text, neither the game's language nor _all matches, so nothing is
        // shown and no id is stored.
        push("eamobile-message_de", "Hallo", "messageId", "c3");

        assertNull(shown());
        assertNull(storedCampaigns());
    }

    @Test
    public void nothingIsShownWhileTheGameHasFocusOrPushIsOff() throws Exception {
        // While the game has focus the message is not shown, yet its id is still stored.
        TestHost.focus(game.get(), true);
        push("eamobile-message_all", "Hi", "messageId", "c4");
        assertNull(shown());
        assertEquals(List.of("c4"), storedCampaigns());

        TestHost.focus(game.get(), false);
        // The game's engine calls this package-private method by reflection.
        Method enablePush = UnityPlayerNativeActivity.class.getDeclaredMethod("EnablePushNotification", boolean.class);
        enablePush.setAccessible(true);
        // The method is static, so the receiver argument is null; with push turned off the next
        // message is not shown either.
        enablePush.invoke(null, false);
        push("eamobile-message_all", "Hi");
        assertNull(shown());
    }

    @Test
    public void withoutTheGameTheDeviceLanguageIsUsedAndNoCampaignStored() {
        // With the game destroyed, the service falls back to the device locale's language and
        // stores no message id.
        game.pause().stop().destroy();

        push("eamobile-message_" + java.util.Locale.getDefault().getLanguage(), "Device", "messageId", "c5");

        assertEquals("Device", shown().extras.getString(Notification.EXTRA_TEXT));
        assertNull(storedCampaigns());
    }
}
