package com.ea.nimble;

import android.app.Activity;
import android.content.Context;

/**
 * Knows the game's current activity, kept up to date by NimbleActivity, and so whether the main
 * application is running.
 */
public class ApplicationEnvironment
{
    private static final ApplicationEnvironment sComponent = new ApplicationEnvironment();
    private static Activity sCurrentActivity = null;
    private static Context sApplicationContext = null;

    public static ApplicationEnvironment getComponent()
    {
        return sComponent;
    }

    public static Activity getCurrentActivity()
    {
        return sCurrentActivity;
    }

    static void setCurrentActivity(Activity activity)
    {
        sCurrentActivity = activity;
        if (activity != null)
        {
            sApplicationContext = activity.getApplicationContext();
        }
    }

    static Context getApplicationContext()
    {
        return sApplicationContext;
    }

    /**
     * True while a game activity is current, that is from its creation until it is destroyed.
     */
    public static boolean isMainApplicationRunning()
    {
        return sCurrentActivity != null;
    }

    /**
     * The language the running game shows, from its resources' configuration.
     */
    public String getApplicationLanguageCode()
    {
        return sCurrentActivity.getResources().getConfiguration().locale.getLanguage();
    }
}
