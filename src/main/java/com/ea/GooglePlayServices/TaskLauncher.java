/*
 * Runs tasks on one of two threads: it posts them through the given Handler, or queues them on the
 * GLSurfaceView so they run on its GL render thread.
 */
package com.ea.GooglePlayServices;

import android.opengl.GLSurfaceView;
import android.os.Handler;

public class TaskLauncher {
	
	private static final String TAG = "TaskLauncher";
	
	private Handler mHandler;
	private GLSurfaceView mGLSurfaceView;
	
	public TaskLauncher(Handler handler, GLSurfaceView glSurfaceView) {
		mHandler = handler;
		mGLSurfaceView = glSurfaceView;
	}
	
	public void runInUIThread(Runnable task) {
		mHandler.post(task);
	}
	
	public void runInGLThread(Runnable task) {
		mGLSurfaceView.queueEvent(task);
	}
}
