/*
 * Stand-in for the Millennial Media ads SDK (an ad service, not rebuilt): initialize logs the
 * application it was given.
 */
package com.millennialmedia;

import android.app.Application;
import android.util.Log;

public class MMSDK {
    public static void initialize(Application application) {
        Log.i("MMSDK", "initialize " + application.getPackageName());
    }
}
