/*
 * Stand-in for the Facebook SDK's login manager (a sign-in service, not rebuilt): logs the
 * requests it is given.
 */
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void reauthorizeDataAccess(Activity activity) {
        Log.i("LoginManager", "reauthorizeDataAccess from " + activity.getClass().getName());
    }
}
