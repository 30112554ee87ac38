/*
 * Gives the ad manager the host activity, a way to swap its content view and back, and
 * lifecycle-listener registration.
 */
package com.ea.unity.ima;

import android.app.Activity;
import android.view.View;

public interface UnityImaContainer {
    void AddLifeCycleListener(UnityImaLifeCycleListener listener);
    void RemoveLifeCycleListener(UnityImaLifeCycleListener listener);
    Activity getActivity();
    void OverrideContentView(View video);
    void RevertContentView();
}
