package com.ea.scrabble;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Android's part in starting the game: the launcher activity comes from the manifest's launch
 * intent, and binding the audio focus service reaches the service itself.
 */
public final class TestHost {
    private TestHost() {
    }

    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        OnAudioFocusChangeListenerService audio = Robolectric.setupService(OnAudioFocusChangeListenerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OnAudioFocusChangeListenerService.class), audio.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup();
    }

    public static UnityPlayerNativeActivity launchGame() throws ClassNotFoundException {
        return (UnityPlayerNativeActivity) launch().get();
    }

    /** A bundle of string extras from key, value pairs. */
    public static Bundle extras(String... keysAndValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return extras;
    }

    /**
     * A GCM push as Android delivers it: the RECEIVE broadcast to the manifest's receivers, then
     * the given intent service run with the intent that its receiver started it with.
     */
    public static void push(Bundle extras, Class<? extends IntentService> service) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent() != null && service.getName().equals(next.getComponent().getClassName())) {
                started = next;
            }
        }
        assertNotNull(service.getName() + " was not started", started);
        Robolectric.buildIntentService(service, started).create().handleIntent();
    }

    /** The push broadcasts forwarded so far, oldest first. */
    public static List<Intent> forwarded() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST".equals(intent.getAction()))
                .collect(Collectors.toList());
    }

    /** The window manager gives the activity's window focus, or takes it away. */
    public static void focus(Activity activity, boolean hasFocus) {
        ShadowViewRootImpl root = Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(hasFocus);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
