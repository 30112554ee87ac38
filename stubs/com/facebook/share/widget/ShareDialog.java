/*
 * Stand-in for the Facebook SDK's share dialog (a sharing service, not rebuilt): logs what it is
 * asked to show, and in which mode.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

public class ShareDialog {
    public enum Mode { WEB }

    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public void show(Object content, Mode mode) {
        Log.i("ShareDialog", "show " + mode + " from " + mActivity.getClass().getName() + ": " + content);
    }
}
