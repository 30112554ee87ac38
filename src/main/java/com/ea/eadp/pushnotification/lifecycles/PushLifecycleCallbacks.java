/*
 * Keeps one app-wide flag that is true between an activity's resume and its pause, and leaves the
 * other lifecycle callbacks empty. The flag is static, so every registered instance writes the
 * same value.
 */
package com.ea.eadp.pushnotification.lifecycles;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether an activity of the app is in the foreground: from its resume to its pause.
 */
public class PushLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
	public static boolean inForeground = false;

	@Override
	public void onActivityResumed(Activity activity)
	{
		inForeground = true;
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		// When one activity gives way to another, its pause comes before the next one's resume, so
		// the flag is false only briefly.
		inForeground = false;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
	}
}
