package com.ea.scrabble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
}
