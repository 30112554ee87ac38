/*
 * Defines the Facebook component contract: its registry id, the broadcast name for login state
 * changes, a two-value login state, and the callback through which requests report results.
 */
package com.ea.nimble;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface NimbleAndroidFacebookService
{
    public final static String NIMBLE_ANDROID_FACEBOOK2_COMPONENT_ID = "com.ea.nimble.android.facebook2";

    public final static String NIMBLE_FACEBOOK2_NOTIFICATION_STATE_CHANGED = "com.ea.nimble.facebook2.notification.stateChanged";

    public enum State
    {
        LOGGED_IN, LOGGED_OUT
    }

    public static interface RequestCallback
    {
        /**
         * Either argument may be null. The implementation passes data only on Graph success and
         * passes an Error only on failure.
         */
        public void callback(final Map<String, Object> data, final Error error);
    }

    public State getState();
    public void login(final List<String> readPermissions, final RequestCallback callback);
    public void logout();
    public String getAccessToken();
    public void sendAppRequest(final HashMap<String, String> params, final String message, final RequestCallback callback);
    public void requestUserInfo(final HashMap<String, String> params, final RequestCallback callback);
    public void requestFriends(final HashMap<String, String> params, final RequestCallback callback);
}
