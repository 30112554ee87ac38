/*
 * Forwards a Facebook service request's result map and error to native code under an integer id,
 * and tells native code to release that id once this object is finalized.
 */
package com.ea.nimble.bridge;

import com.ea.nimble.NimbleAndroidFacebookService;

import java.util.Map;

public class Facebook2RequestCallback implements NimbleAndroidFacebookService.RequestCallback {
    private int m_id;

    public Facebook2RequestCallback(int id) {
        m_id = id;
    }

    public void callback(Map<String, Object> result, com.ea.nimble.Error error) {
        BaseNativeCallback.nativeCallback(m_id, result, error);
    }

    @Override
    public void finalize() {
        BaseNativeCallback.nativeFinalize(m_id);
    }
}
