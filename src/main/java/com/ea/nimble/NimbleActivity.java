/*
 * Each Nimble activity reports itself as current on creation and on every resume. It clears that
 * entry on destroy only if it is still the current one. The first activity of an application
 * registers PushLifecycleCallbacks with it.
 */
package com.ea.nimble;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;

/**
 * Base of Nimble's activities: keeps ApplicationEnvironment told which activity is current, and
 * registers the push lifecycle callbacks with the application once.
 */
public class NimbleActivity extends Activity
{
    private static Application sRegisteredApplication = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Comparing against the application registers the callbacks once per Application object.
        if (sRegisteredApplication != getApplication())
        {
            sRegisteredApplication = getApplication();
            sRegisteredApplication.registerActivityLifecycleCallbacks(new PushLifecycleCallbacks());
        }
        ApplicationEnvironment.setCurrentActivity(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ApplicationEnvironment.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        // An older activity destroyed after a newer one resumed must not wipe the newer one's
        // entry.
        if (ApplicationEnvironment.getCurrentActivity() == this)
        {
            ApplicationEnvironment.setCurrentActivity(null);
        }
        super.onDestroy();
    }
}
