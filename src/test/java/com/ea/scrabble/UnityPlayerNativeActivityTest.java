/*
 * Robolectric tests that start the game's main activity through the TestHost helpers and check
 * what can be seen from outside it: the view tree, the requested orientation, intent extras,
 * system settings, shared preferences, the clipboard, posted notifications, audio focus and log
 * output. Tests that need to drive pause and resume use TestHost.launch for the
 * ActivityController; the others use launchGame, which returns the activity itself. Several
 * assertions read messages that collaborators logged into ShadowLog, gathered by the log helper.
 * Because of this they depend on the tag and text each collaborator writes. The static
 * UnityPlayerNativeActivity.unityPlayer is read after launch as the player view that the activity
 * installed.
 */
package com.ea.scrabble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ea.unity.ima.UnityImaLifeCycleListener;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {

    /**
     * Joins every message logged under the tag, each ending in a newline, so "pause" then "resume"
     * gives "pause\nresume\n", and a tag with no messages gives "". Exact-equality checks need
     * ShadowLog cleared first so that messages from launch do not leak in.
     */
    private static String log(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void startShowsSplashOverUnityPlayerUntilClosed() throws Exception {
        UnityPlayerNativeActivity activity = TestHost.launchGame();

        UnityPlayer player = UnityPlayerNativeActivity.unityPlayer;
        // The player must be the first child of the content frame. The splash adds its two views
        // inside the player, with the background at index 0 and the logo at index 1.
        assertSame(player, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(2, player.getChildCount());
        assertEquals("com.ea.scrabble.SplashScreen$BgImgLogoView", player.getChildAt(0).getClass().getName());
        assertEquals("com.ea.scrabble.SplashScreen$LogoImageView", player.getChildAt(1).getClass().getName());
        // With the default phone-sized qualifiers the activity locks itself to portrait, while the
        // large-screen test below expects no lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Closing the splash must take out both of its views, leaving the player with zero
        // children.
        activity.CloseSplashScreen();
        assertEquals(0, player.getChildCount());
    }

    /**
     * A 1280x800dp screen is large enough that the activity leaves the orientation unspecified
     * rather than forcing portrait.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void largeScreenKeepsItsOrientation() throws Exception {
        UnityPlayerNativeActivity activity = TestHost.launchGame();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void gameQueriesAnswerFromIntentSettingsAndLocale() throws Exception {
        UnityPlayerNativeActivity activity = TestHost.launchGame();

        // Without extras the scenario is an empty string rather than null, shutdown defaults to
        // false and screenshots default to true.
        assertEquals("", activity.getScenario());
        assertFalse(activity.getShutdownAfterScenario());
        assertTrue(activity.getShouldMakeScreenshots());
        assertFalse(activity.isKeyBoardShown());
        assertEquals(java.util.Locale.getDefault().getCountry(), activity.getCountryCode());

        // The extras are added to the same intent after launch and the getters then see them, so
        // each getter reads the intent when it is called.
        activity.getIntent().putExtra("scenario", "endgame").putExtra("shutdownafterscenario", true)
                .putExtra("makescreenshots", false);
        assertEquals("endgame", activity.getScenario());
        assertTrue(activity.getShutdownAfterScenario());
        assertFalse(activity.getShouldMakeScreenshots());

        // ACCELEROMETER_ROTATION 0 means auto-rotate is off and 1 means on, and the getter must
        // follow each change right away.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertFalse(activity.GetAutorotateSetting());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertTrue(activity.GetAutorotateSetting());
    }

    @Test
    public void legacyFacebookDataIsReadAndReset() throws Exception {
        UnityPlayerNativeActivity activity = TestHost.launchGame();
        // With no "facebook-session" preferences stored, the token reads as null and the expiry as
        // 0.
        assertNull(activity.getLegacyFacebookToken());
        assertEquals(0, activity.getLegacyFacebookTokenExpires());

        // commit() writes the preferences at once, so the reads that follow see token-1 and 1234.
        activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit()
                .putString("access_token", "token-1").putLong("expires_in", 1234L).commit();
        assertEquals("token-1", activity.getLegacyFacebookToken());
        assertEquals(1234L, activity.getLegacyFacebookTokenExpires());

        // After a reset the token reads as "", not the null seen before any session was stored,
        // and the expiry returns to 0.
        activity.resetLegacyFacebookData();
        assertEquals("", activity.getLegacyFacebookToken());
        assertEquals(0, activity.getLegacyFacebookTokenExpires());
    }

    @Test
    public void copyToClipboardFromAnotherThread() throws Exception {
        UnityPlayerNativeActivity activity = TestHost.launchGame();

        // CopyToClipboard is called off the main thread. join waits for the call, and idling the
        // main looper then runs anything it posted, so the clip is checked only after both.
        Thread game = new Thread(() -> activity.CopyToClipboard("word", "QUIZ"));
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();

        ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("word", clip.getDescription().getLabel().toString());
        assertEquals("QUIZ", clip.getItemAt(0).getText().toString());
    }

    @Test
    public void pushFlagIsStoredAndResumeClearsNotificationsButKeepsIt() throws Exception {
        ActivityController<?> controller = TestHost.launch();
        UnityPlayerNativeActivity activity = (UnityPlayerNativeActivity) controller.get();
        UnityPlayerNativeActivity.EnablePushNotification(false);

        // EnablePushNotification is static, yet its effect lands in the activity's
        // "PushNotification" preferences under the key "Enabled".
        SharedPreferences prefs = activity.getSharedPreferences("PushNotification", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("Enabled", true));

        // Stores the string "true" under "PushNotification", the marker the push service test
        // expects that service to write, and posts one notification so that resume has something
        // to clear.
        prefs.edit().putString("PushNotification", "true").commit();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(7, new Notification.Builder(activity, "c").setSmallIcon(android.R.drawable.star_on).build());
        // Resume must cancel every posted notification and remove the marker key, while the stored
        // "Enabled" false survives.
        controller.pause().resume();

        assertEquals(0, shadowOf(manager).size());
        assertFalse(prefs.contains("PushNotification"));
        assertFalse(prefs.getBoolean("Enabled", true));
    }

    @Test
    public void facebookCallsReachTheStandIn() throws Exception {
        UnityPlayerNativeActivity activity = TestHost.launchGame();

        // The share dialog logs what it shows under ShareDialog. A link share must show in WEB
        // mode, with the last argument as contentUrl and the first as the quote.
        assertTrue(activity.FacebookShareLink("My score", "desc", "http://img", "http://example.com/game"));
        String shared = log("ShareDialog");
        assertTrue(shared, shared.contains("show WEB"));
        assertTrue(shared, shared.contains("contentUrl=http://example.com/game, quote=My score"));

        // A media share must log an open-graph action of type games.plays with a game object. The
        // object's title, description, url and image come from the second to fifth arguments.
        assertTrue(activity.FacebookShareMedia("app", "Title", "Description", "http://img.png", "http://link"));
        shared = log("ShareDialog");
        assertTrue(shared, shared.contains("previewPropertyName=game"));
        assertTrue(shared, shared.contains("actionType=games.plays"));
        assertTrue(shared, shared.contains("{og:type=game, og:title=Title, og:description=Description, og:url=http://link, og:image=http://img.png}"));

        // Data access reports as expired here, and reauthorizing logs the calling activity's class
        // name under LoginManager.
        assertTrue(activity.IsDataAccessExpired());
        activity.ReauthorizeDataAccess();
        assertTrue(log("LoginManager").contains("reauthorizeDataAccess from " + UnityPlayerNativeActivity.class.getName()));
    }

    @Test
    public void contentViewIsSwappedWithUnityPausedAndResumed() throws Exception {
        UnityPlayerNativeActivity activity = TestHost.launchGame();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Clears the log from launch so that the exact comparisons below see only the pause and
        // resume caused by the swap.
        ShadowLog.clear();

        View ad = new TextView(activity);
        // Overriding puts the given view at index 0 of the content frame and pauses the player
        // once.
        activity.OverrideContentView(ad);
        assertSame(ad, content.getChildAt(0));
        assertEquals("pause\n", log("UnityPlayer"));

        // Reverting puts the player back at index 0 and resumes it once, so the log holds exactly
        // one pause and then one resume.
        activity.RevertContentView();
        assertSame(UnityPlayerNativeActivity.unityPlayer, content.getChildAt(0));
        assertEquals("pause\nresume\n", log("UnityPlayer"));
    }

    /**
     * Records each callback name in the order it arrives. takesBack sets what OnBackKeyPressed
     * returns, which tells the activity whether the key was consumed.
     */
    private static class Listener implements UnityImaLifeCycleListener {
        final List<String> calls = new ArrayList<>();
        final boolean takesBack;

        Listener(boolean takesBack) {
            this.takesBack = takesBack;
        }

        public void OnPause() { calls.add("pause"); }
        public void OnResume() { calls.add("resume"); }
        public void OnOrientationChanged() { calls.add("orientation"); }
        public boolean OnBackKeyPressed() { calls.add("back"); return takesBack; }
    }

    @Test
    public void lifeCycleListenersGetEventsAndTheFirstTakesTheBackKey() throws Exception {
        ActivityController<?> controller = TestHost.launch();
        UnityPlayerNativeActivity activity = (UnityPlayerNativeActivity) controller.get();
        // Both listeners consume the back key, so the second one never seeing "back" shows that
        // delivery stops at the first listener that returns true.
        Listener first = new Listener(true);
        Listener second = new Listener(true);
        activity.AddLifeCycleListener(first);
        activity.AddLifeCycleListener(second);

        // Pause and resume reach every listener, and calling onConfigurationChanged directly adds
        // "orientation".
        controller.pause().resume();
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // A back event with repeat count 1 adds no "back" to either list, so only the first press
        // of a held key reaches the listeners.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent.changeTimeRepeat(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), 0, 1));

        assertEquals(List.of("pause", "resume", "orientation", "back"), first.calls);
        assertEquals(List.of("pause", "resume", "orientation"), second.calls);

        // Once the first listener is removed, a new back press reaches the second one as its
        // fourth recorded call.
        activity.RemoveLifeCycleListener(first);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("back", second.calls.get(3));
    }

    @Test
    public void musicStateComesFromTheBoundAudioService() throws Exception {
        UnityPlayerNativeActivity activity = TestHost.launchGame();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // With the audio mode still normal, no music counts as active; the test then expects
        // MODE_IN_CALL to count as active.
        assertFalse(activity.isMusicActive());

        audio.setMode(AudioManager.MODE_IN_CALL);
        assertTrue(activity.isMusicActive());
        // isMusicActiveAtStart is a snapshot taken when the window gains focus, so it changes only
        // after onWindowFocusChanged(true) runs again.
        activity.onWindowFocusChanged(true);
        assertTrue(activity.isMusicActiveAtStart());

        audio.setMode(AudioManager.MODE_NORMAL);
        activity.onWindowFocusChanged(true);
        assertFalse(activity.isMusicActiveAtStart());
    }

    @Test
    public void audioFocusLossMarksMusicActive() throws Exception {
        UnityPlayerNativeActivity activity = TestHost.launchGame();
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // The activity asks for audio focus at launch, and the test takes the listener from that
        // last request so it can deliver focus changes directly.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;

        // A transient focus loss sets the at-start flag, and a gain clears it again.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(activity.isMusicActiveAtStart());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(activity.isMusicActiveAtStart());
    }

    @Test
    public void startWhileOtherMusicPlaysAsksForFocusThatLetsItDuck() throws Exception {
        // Marks music as active on the application's audio manager before launch. Start therefore
        // sees other audio playing and must ask for focus with GAIN_TRANSIENT_MAY_DUCK.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsMusicActive(true);
        UnityPlayerNativeActivity activity = TestHost.launchGame();

        ShadowAudioManager focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.getLastAudioFocusRequest().durationHint);
    }

    @Test
    public void millennialAdsAreInitialisedWithTheApplication() throws Exception {
        TestHost.launchGame();

        // Launch must initialise the ad SDK, which logs the initialise call with the application's
        // package id under the MMSDK tag.
        assertTrue(log("MMSDK").contains("initialize com.ea.game.scrabblemattel_bv"));
    }
}
