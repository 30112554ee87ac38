/*
 * Stand-in for the Unity engine's player view (the engine itself is not rebuilt). It is the
 * FrameLayout the game's activity shows; it records the activity it was built for and logs
 * pause and resume, the members the project calls.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        Log.i(TAG, "created for " + context.getClass().getName());
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }
}
