package com.ea.blast;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL surface. Its renderer hands the surface's creation, size changes and every
 * frame to the native engine on the GL thread.
 */
public class MainView extends GLSurfaceView
{
	public MainView(Activity activity)
	{
		super(activity);
		setEGLContextClientVersion(2);
		setRenderer(new Renderer());
	}

	/**
	 * The activity is going away: the engine lets go of the surface's resources.
	 */
	public void onDestroy()
	{
		NativeOnDestroy();
	}

	private class Renderer implements GLSurfaceView.Renderer
	{
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			NativeOnSurfaceCreated();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			NativeOnSurfaceChanged(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl)
		{
			NativeOnDrawFrame();
		}
	}

	public native void NativeOnSurfaceCreated();
	public native void NativeOnSurfaceChanged(int width, int height);
	public native void NativeOnDrawFrame();
	public native void NativeOnDestroy();
}
