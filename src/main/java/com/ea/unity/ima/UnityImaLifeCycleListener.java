/*
 * Lifecycle and back-key callbacks that the container forwards to registered listeners.
 */
package com.ea.unity.ima;

public interface UnityImaLifeCycleListener{
    void OnPause();
    void OnResume();
    void OnOrientationChanged();
    boolean OnBackKeyPressed();
}
