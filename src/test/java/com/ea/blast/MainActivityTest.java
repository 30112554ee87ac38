/*
 * Runs the game activity under Robolectric with its native engine entry points replaced by shadows
 * that only record each call in NativeCalls. Each test then checks which engine calls a lifecycle
 * step, configuration change or input event produces, and in what order. The activity is started
 * the way Android would, by resolving an NFC intent through the manifest. Its static fields are
 * reset before every test because they outlive a single activity in the shared process. The last
 * test relies on that static state: a second activity instance exits the process instead of
 * starting its own engine.
 */
package com.ea.blast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ea.NativeCalls;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.Engine.class, MainActivityTest.Keyboard.class, MainActivityTest.Motion.class})
public class MainActivityTest {

    // Replaces the activity's native lifecycle hooks so tests can compare the recorded sequence;
    // the Config annotation above installs this and the two shadows below for every test in the
    // class.
    @Implements(MainActivity.class)
    public static class Engine extends ShadowActivity {
        @Implementation protected void NativeOnCreate() { NativeCalls.record("OnCreate"); }
        @Implementation protected void NativeOnResume(boolean hasFocus) { NativeCalls.record("OnResume", hasFocus); }
        @Implementation protected void NativeOnPause() { NativeCalls.record("OnPause"); }
        @Implementation protected void NativeOnStop() { NativeCalls.record("OnStop"); }
        @Implementation protected void NativeOnWindowFocusChanged(boolean hasFocus) { NativeCalls.record("OnWindowFocusChanged", hasFocus); }
        @Implementation protected void NativeOnLowMemory() { NativeCalls.record("OnLowMemory"); }
        @Implementation protected void NativeOnOrientationChanged() { NativeCalls.record("OnOrientationChanged"); }
        @Implementation protected void NativeOsExit() { NativeCalls.record("OsExit"); }
    }

    @Implements(PhysicalKeyboardAndroid.class)
    public static class Keyboard {
        @Implementation
        protected boolean NativeOnKeyDown(int keyCode, int unicodeChar, int metaState) {
            // The Unicode value is recorded as a char, so the expected entries read a and b rather
            // than code points.
            NativeCalls.record("OnKeyDown", keyCode, (char) unicodeChar);
            // Reporting only KEYCODE_A as handled lets a test tell whether the activity returns
            // the engine's answer: A (29) must give true and B (30) false.
            return keyCode == KeyEvent.KEYCODE_A;
        }

        @Implementation
        protected boolean NativeOnKeyUp(int keyCode, int unicodeChar, int metaState) {
            NativeCalls.record("OnKeyUp", keyCode, (char) unicodeChar);
            return keyCode == KeyEvent.KEYCODE_A;
        }

        @Implementation
        protected void NativeOnKeyboardAvailable(boolean available) { NativeCalls.record("OnKeyboardAvailable", available); }
    }

    @Implements(MotionEventAndroid.class)
    public static class Motion {
        @Implementation
        protected void NativeOnTouch(int action, boolean actionPointer, int pointerId, float x, float y) {
            // Recording action, pointer flag, id and coordinates lets keysAndPointersGoToTheEngine
            // check each value the activity passes for a touch.
            NativeCalls.record("OnTouch", action, actionPointer, pointerId, x, y);
        }

        @Implementation
        protected void NativeOnGenericMotion(int action, int source, int pointerId, float x, float y) {
            NativeCalls.record("OnGenericMotion", action, source, pointerId, x, y);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    // MainActivity keeps this state in static fields, which survive from one test to the next in
    // the same runner; without the reset, an earlier test's activity would still count as existing
    // when the next test starts one.
    @Before
    public void newProcess() {
        MainActivity.activityExists = false;
        MainActivity.activityState = null;
        MainActivity.instance = null;
        MainActivity.mPendingNFCList.clear();
        NativeCalls.calls.clear();
    }

    /** Android starts the activity that the manifest gives for the intent. */
    private MainActivity start(Intent intent) throws Exception {
        // A null ResolveInfo, when no manifest entry matches both action and MIME type, ends in a
        // NullPointerException; asSubclass also rejects a match that is not a MainActivity.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        controller = Robolectric.buildActivity(Class.forName(resolved.activityInfo.name).asSubclass(MainActivity.class), intent);
        // setup() runs create, start, postCreate and resume and makes the window visible, so the
        // engine has seen the whole start-up sequence by the time the activity is returned.
        return controller.setup().get();
    }

    // An NDEF-discovered intent with the app's own MIME type and exactly one message, the shape
    // the manifest resolves to MainActivity.
    private static Intent nfc(NdefMessage message) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/com.ea.game.scrabblemattel_bv")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    }

    @Test
    public void startTellsTheEngineAndShowsTheGlView() throws Exception {
        MainActivity activity = start(nfc(new NdefMessage(NdefRecord.createTextRecord("en", "tile"))));

        // Only the first two entries are compared, and entries after them are not checked; resume
        // is expected to report no focus (false).
        assertEquals(List.of("OnCreate", "OnResume(false)"), NativeCalls.calls.subList(0, 2));
        FrameLayout frame = activity.mFrameLayout;
        // Expected hierarchy: the content view holds mFrameLayout, whose first child is the GL
        // view.
        assertSame(activity.mGLView, frame.getChildAt(0));
        assertSame(frame, ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(activity, MainActivity.GetInstance());
        assertFalse(activity.IsActivitySuspended());
        assertFalse(activity.IsActivityStopped());
    }

    @Test
    public void nfcMessagesAreQueuedOnceAndTheIntentCleared() throws Exception {
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "tile"));
        start(nfc(message));

        // The message is expected to be queued and the activity's intent set to null; a later
        // pause and resume must still leave exactly one queued message, so resuming does not queue
        // it a second time.
        assertEquals(List.of(message), MainActivity.mPendingNFCList);
        assertNull(controller.get().getIntent());
        controller.pause().resume();
        assertEquals(1, MainActivity.mPendingNFCList.size());
    }

    @Test
    public void lifecycleReachesTheEngine() throws Exception {
        MainActivity activity = start(nfc(new NdefMessage(NdefRecord.createTextRecord("en", "tile"))));
        // Clearing after setup leaves only the calls caused by the steps below.
        NativeCalls.calls.clear();

        controller.pause();
        assertTrue(activity.IsActivitySuspended());
        controller.stop();
        assertTrue(activity.IsActivityStopped());
        // Focus and low memory are called directly because the controller has no step for them;
        // each must reach the engine once, after OnPause and OnStop.
        activity.onWindowFocusChanged(true);
        activity.onLowMemory();
        assertEquals(List.of("OnPause", "OnStop", "OnWindowFocusChanged(true)", "OnLowMemory"), NativeCalls.calls);
    }

    @Test
    public void orientationChangeReachesTheEngineOnlyWhenItChanges() throws Exception {
        MainActivity activity = start(nfc(new NdefMessage(NdefRecord.createTextRecord("en", "tile"))));
        NativeCalls.calls.clear();
        // Copying the current configuration keeps every other field equal, so only orientation and
        // keyboard state differ between calls.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;

        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        // The same portrait configuration is passed twice: keyboard availability is reported both
        // times but the orientation change only the first time.
        activity.onConfigurationChanged(config);
        activity.onConfigurationChanged(config);
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        // Landscape with the keyboard hidden gives OnKeyboardAvailable(false) and a second
        // OnOrientationChanged; HARDKEYBOARDHIDDEN_NO maps to true and HARDKEYBOARDHIDDEN_YES to
        // false.
        activity.onConfigurationChanged(config);

        assertEquals(List.of("OnKeyboardAvailable(true)", "OnOrientationChanged", "OnKeyboardAvailable(true)",
                "OnKeyboardAvailable(false)", "OnOrientationChanged"), NativeCalls.calls);
    }

    @Test
    public void keysAndPointersGoToTheEngine() throws Exception {
        MainActivity activity = start(nfc(new NdefMessage(NdefRecord.createTextRecord("en", "tile"))));
        NativeCalls.calls.clear();

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B)));
        long now = SystemClock.uptimeMillis();
        // A single-pointer ACTION_DOWN at (10, 20) is expected as OnTouch(0, true, 0, 10.0, 20.0)
        // and reported as handled.
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0)));
        MotionEvent hover = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 5f, 6f, 0);
        // The mouse source set here is the value the recorded OnGenericMotion entry is checked
        // against; ACTION_HOVER_MOVE is action 7.
        hover.setSource(InputDevice.SOURCE_MOUSE);
        activity.onGenericMotionEvent(hover);

        assertEquals(List.of("OnKeyDown(29, a)", "OnKeyUp(30, b)", "OnTouch(0, true, 0, 10.0, 20.0)",
                "OnGenericMotion(7, " + InputDevice.SOURCE_MOUSE + ", 0, 5.0, 6.0)"), NativeCalls.calls);
    }

    @Test
    public void backKeyDoesNothing() throws Exception {
        MainActivity activity = start(nfc(new NdefMessage(NdefRecord.createTextRecord("en", "tile"))));

        // The activity is expected to swallow back presses instead of finishing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void secondCopyInTheSameProcessExits() throws Exception {
        MainActivity first = start(nfc(new NdefMessage(NdefRecord.createTextRecord("en", "tile"))));
        NativeCalls.calls.clear();

        // Only create() runs for the second instance, and that is enough for it to exit: OsExit is
        // its one engine call, no GL view is made, instance still points at the first activity and
        // the process is marked killed.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals(List.of("OsExit"), NativeCalls.calls);
        assertNull(second.mGLView);
        assertSame(first, MainActivity.instance);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
