/*
 * Wraps the Facebook SDK session as a registered component. At setup it opens any cached session
 * without showing UI, and it opens an interactive login on request. Host activity lifecycle
 * events, registered in restore, are forwarded to a UiLifecycleHelper that is created on the first
 * activity creation. Every session transition reaches one status handler, which completes the
 * pending login callback once and broadcasts a logged-in or logged-out notification. App request
 * dialogs and Graph requests are run on the main thread and report back through RequestCallback
 * with a data map and an Error. login, logout and the status handler all lock on this component
 * and share m_loginCallback.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NimbleAndroidFacebook extends Component implements NimbleAndroidFacebookService, LogSource, IApplicationLifecycle.ActivityLifecycleCallbacks, IApplicationLifecycle.ActivityEventCallbacks
{
    /**
     * The one status callback given to setup, login and the UiLifecycleHelper, so every session
     * transition goes through SessionStatusChangeHandler.
     */
    private Session.StatusCallback   m_sessionStateChangeCallback = new SessionStatusChangeHandler();
    /**
     * The pending login callback, set by login and cleared by the status handler after it reports
     * one result. Only one is held, so a second login before the first resolves replaces it.
     */
    private RequestCallback          m_loginCallback = null;
    /**
     * Created lazily in onActivityCreated and null until then, which is why each lifecycle
     * forwarder checks it first.
     */
    private UiLifecycleHelper        m_uiHelper = null;

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Activity results are passed to the helper so the SDK can handle results of activities it
        // launched. They are ignored before the helper exists.
        if(m_uiHelper != null) {
            m_uiHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // The helper stays bound to the first activity created. Later creations reuse it but still
        // forward their bundle to onCreate.
        if (m_uiHelper == null) {
            m_uiHelper = new UiLifecycleHelper(activity, m_sessionStateChangeCallback);
        }
        m_uiHelper.onCreate(bundle);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if(m_uiHelper != null) m_uiHelper.onDestroy();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(m_uiHelper != null) m_uiHelper.onPause();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(m_uiHelper != null) m_uiHelper.onResume();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if(m_uiHelper != null) m_uiHelper.onSaveInstanceState(bundle);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    private static void initialize()
    {
        // Registers a fresh instance under the component id. getComponent looks it up again and
        // casts it to the service interface.
        Base.registerComponent(new NimbleAndroidFacebook(), NIMBLE_ANDROID_FACEBOOK2_COMPONENT_ID);
    }

    public static NimbleAndroidFacebookService getComponent()
    {
        return (NimbleAndroidFacebookService)Base.getComponent(NIMBLE_ANDROID_FACEBOOK2_COMPONENT_ID);
    }

    @Override
    public String getLogSourceTitle() {
        return "Facebook2";
    }

    @Override
    public String getComponentId() {
        return NIMBLE_ANDROID_FACEBOOK2_COMPONENT_ID;
    }

    @Override
    public void setup()
    {
        Log.Helper.LOGV(this, "Using Facebook SDK version " + Settings.getSdkVersion() + ".");

        Activity activity = ApplicationEnvironment.getCurrentActivity();

        // Passing false opens only a cached session and shows no login UI. Any resulting state
        // change still reaches the status handler.
        Session.openActiveSession(activity, false, m_sessionStateChangeCallback);
    }

    @Override
    public void restore()
    {
        // These registrations are what let the lifecycle and activity-result forwarders above run
        // at all.
        ApplicationLifecycle.getComponent().registerActivityEventCallbacks(this);
        ApplicationLifecycle.getComponent().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void teardown()
    {
        // Closes the active session but keeps its token information, unlike logout.
        Session session = Session.getActiveSession();

        if (session != null)
        {
            session.close();
        }
    }

    @Override
    public State getState() {
        Session session = Session.getActiveSession();

        // A session that exists but is not opened counts as LOGGED_OUT, the same as having no
        // session.
        if (session != null && session.isOpened())
        {
            return State.LOGGED_IN;
        }

        return State.LOGGED_OUT;
    }

    @Override
    public void login(final List<String> readPermissions, final RequestCallback callback)
    {
        Log.Helper.LOGV(this, "Called login...");

        // Uses the same lock as the status handler, so m_loginCallback is not replaced while a
        // result is being delivered.
        synchronized (this)
        {
            Session session = Session.getActiveSession();

            // An already open session is reported to the callback at once as a login without
            // error.
            if (session == null || session.isOpened() == false)
            {
                m_loginCallback = callback;

                Activity activity = ApplicationEnvironment.getCurrentActivity();

                // Passing true allows login UI. The outcome arrives later in the status handler,
                // which reports it to m_loginCallback.
                Session.openActiveSession(activity, true, readPermissions, m_sessionStateChangeCallback);
            }
            else if (callback != null)
            {
                callback.callback(null, null);
            }
        }
    }

    @Override
    public void logout()
    {
        Log.Helper.LOGV(this, "Called logout...");

        synchronized (this)
        {
            Session session = Session.getActiveSession();

            if (session != null)
            {
                Log.Helper.LOGVS("Facebook2", "Found a non-null session we are logging out of.");

                // Closing with the token cleared and then unsetting the active session makes
                // getState return LOGGED_OUT and getAccessToken return null.
                session.closeAndClearTokenInformation();

                Session.setActiveSession(null);
            }
        }
    }

    @Override
    public String getAccessToken()
    {
        Log.Helper.LOGV(this, "Called getAccessToken...");

        Session session = Session.getActiveSession();

        return (session != null) ? session.getAccessToken() : null;
    }

    @Override
    public void sendAppRequest(final HashMap<String, String> params, final String message, final RequestCallback callback)
    {
        Log.Helper.LOGV(this, "Called sendAppRequest...");

        Activity activity = ApplicationEnvironment.getCurrentActivity();

        // The dialog is built and shown on the UI thread. The login state is checked inside the
        // runnable, so it reflects the session at the moment of showing.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Session session = Session.getActiveSession();
                Activity activity = ApplicationEnvironment.getCurrentActivity();

                if (getState() == State.LOGGED_IN) {
                    Bundle parameters = new Bundle();
                    // Caller params are copied first, so a "message" key among them is overwritten
                    // by the message argument.
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        parameters.putString(entry.getKey(), entry.getValue());
                    }
                    parameters.putString("message", message);

                    WebDialog.Builder builder = new WebDialog.Builder(activity, session, "apprequests", parameters);

                    if (callback != null) {
                        builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
                            @Override
                            public void onComplete(Bundle bundle, FacebookException e) {
                                // An exception, or a missing or empty result bundle, becomes an
                                // Error; otherwise the error stays null. The data argument is
                                // always null here.
                                Error error = null;
                                if (e != null) {
                                    error = new Error(Error.Code.UNKNOWN, "Request failed", e);
                                } else if (bundle == null || bundle.size() == 0) {
                                    error = new Error(Error.Code.UNKNOWN, "Empty response");
                                }

                                callback.callback(null, error);
                            }
                        });
                    }

                    WebDialog dialog = builder.build();

                    Window dialog_window = dialog.getWindow();
                    // The fullscreen flag is set on the dialog's window before it is shown.
                    dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    dialog.show();
                }
                else {
                    // The callback is not invoked on this path.
                    Log.Helper.LOGW(this, "Unable to present app request dialog as there is no currently active session.");
                }
            }
        });
    }

    @Override
    public void requestUserInfo(final HashMap<String, String> params, final RequestCallback callback)
    {
        Log.Helper.LOGV(this, "Called getUserInfo...");

        // A Graph GET on /me, with the params sent as request parameters.
        sendGraphRequest("/me", params, "GET", callback);
    }

    @Override
    public void requestFriends(final HashMap<String, String> params, final RequestCallback callback)
    {
        Log.Helper.LOGV(this, "Called getFriends...");

        sendGraphRequest("/me/friends", params, "GET", callback);
    }

    private void sendGraphRequest(final String path, final HashMap<String, String> params, final String httpMethod, final RequestCallback callback)
    {
        // The state is checked on the calling thread. With no session, the callback gets its error
        // synchronously on that thread.
        if (getState() == State.LOGGED_OUT) {
            Log.Helper.LOGD(this, "Unable to send FB Graph request to " + path + " as there is no currently active session.");

            if (callback != null) {
                callback.callback(null, new Error(Error.Code.UNKNOWN, "Request failed as there is no active session."));
            }
        }
        else {
            // The request is built and started on the main thread through the main looper.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Session session = Session.getActiveSession();

                    Request request = Request.newGraphPathRequest(session, path, new Request.Callback()
                    {
                        @Override
                        public void onCompleted(Response response)
                        {
                            // An SDK error gives an Error that wraps its exception, with null
                            // data. Success gives the graph object as a map with a null error. A
                            // null response leaves both null.
                            Error error = null;
                            Map<String, Object> data = null;

                            if (response != null) {
                                if (response.getError() != null) {
                                    error = new Error(Error.Code.UNKNOWN, "Request failed.", response.getError().getException());

                                    Log.Helper.LOGDS("Facebook2", "Response of FB Graph request to " + path + " failed due to error: " + error.getMessage());
                                } else {
                                    data = response.getGraphObject().asMap();

                                    Log.Helper.LOGDS("Facebook2", "Response of FB Graph request " + path + " returned with data: " + data.toString());
                                }
                            }

                            if (callback != null) {
                                callback.callback(data, error);
                            }
                        }
                    });

                    Bundle parameters = new Bundle();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        parameters.putString(entry.getKey(), entry.getValue());
                    }
                    request.setParameters(parameters);

                    // The method string is matched case-sensitively against three values. Any
                    // other value, for example "get", logs a warning and returns without
                    // executing, so the callback never fires.
                    if (httpMethod.equals("GET")) {
                        request.setHttpMethod(HttpMethod.GET);
                    }
                    else if (httpMethod.equals("POST")) {
                        request.setHttpMethod(HttpMethod.POST);
                    }
                    else if (httpMethod.equals("DELETE")) {
                        request.setHttpMethod(HttpMethod.DELETE);
                    }
                    else {
                        Log.Helper.LOGWS("Facebook2", "Unable to send FB Graph request to " + path + " due to an invalid HTTP method type.");

                        return;
                    }

                    // Returns at once; the Request.Callback above delivers the outcome.
                    request.executeAsync();
                }
            });
        }
    }

    /**
     * Turns SDK session transitions into one completion of the pending login callback and a
     * state-change broadcast.
     */
    private class SessionStatusChangeHandler implements Session.StatusCallback
    {
        @Override
        public void call(final Session session, final SessionState state, final Exception exception)
        {
            synchronized (NimbleAndroidFacebook.this)
            {
                Log.Helper.LOGVS("Facebook2", "Detected a session status change to " + state);

                HashMap<String, String> userInfo = new HashMap<String, String>();
                boolean broadcast = false;

                // OPENED and OPENED_TOKEN_UPDATED broadcast loggedIn, and CLOSED broadcasts
                // loggedOut. CLOSED_LOGIN_FAILED broadcasts nothing but still reports to a pending
                // login. Any other state returns early, so a pending login keeps waiting.
                switch (state)
                {
                    case OPENED:
                    case OPENED_TOKEN_UPDATED: {
                        Log.Helper.LOGV("Facebook2", "User has logged in to FB.");

                        userInfo.put("status", "loggedIn");
                        broadcast = true;

                        break;
                    }
                    case CLOSED: {
                        Log.Helper.LOGV("Facebook2", "User has logged out of FB.");

                        userInfo.put("status", "loggedOut");
                        broadcast = true;

                        break;
                    }
                    case CLOSED_LOGIN_FAILED: {
                        break;
                    }
                    default: {
                        return;
                    }
                }

                if (m_loginCallback != null) {
                    Error error = null;

                    // An exception or CLOSED_LOGIN_FAILED becomes "Login failed". For example,
                    // OPENED with no exception reports success with a null error.
                    if (exception != null || state == SessionState.CLOSED_LOGIN_FAILED) {
                        error = new Error(Error.Code.UNKNOWN, "Login failed", exception);
                    }

                    m_loginCallback.callback(null, error);

                    // Cleared so that each login callback fires at most once.
                    m_loginCallback = null;
                }

                if (broadcast) {
                    // The broadcast payload holds a single "status" key.
                    Utility.sendBroadcast(NIMBLE_FACEBOOK2_NOTIFICATION_STATE_CHANGED, userInfo);
                }

                if (state == SessionState.OPENED || state == SessionState.CLOSED || state == SessionState.OPENED_TOKEN_UPDATED) {
                    if (state == SessionState.OPENED) {
                        Log.Helper.LOGDS("Facebook2", "User has logged in to FB successfully.");

                        userInfo.put("status", "loggedIn");
                    }
                    else if (state == SessionState.CLOSED) {
                        Log.Helper.LOGDS("Facebook2", "User has logged out of FB successfully.");

                        userInfo.put("status", "loggedOut");
                    }
                }
            }
        }
    }
}
