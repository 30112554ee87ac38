/*
 * Hands tasks to two threads: runOnUiThread posts to the Handler of the thread that built this
 * launcher, and runOnGLThread queues onto the given GLSurfaceView's render thread.
 */
package com.ea.Advertisement;

import android.opengl.GLSurfaceView;
import android.os.Handler;

public class GoogleAdsTaskLauncher {
    private static final String TAG = "TaskLauncher";
    private Handler mHandler = new Handler();
    private GLSurfaceView mGLSurfaceView = null;

    public GoogleAdsTaskLauncher(GLSurfaceView i_GLSurfaceView) {
        mGLSurfaceView = i_GLSurfaceView;
    }

    public void runOnUiThread(Runnable task) {
        mHandler.post(task);
    }

    public void runOnGLThread(Runnable task) {
        mGLSurfaceView.queueEvent(task);
    }
}
