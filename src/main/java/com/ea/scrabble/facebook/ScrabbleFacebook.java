/*
 * Sends a Facebook game request through the SDK's GameRequestDialog and reports the request id or
 * an error text through a ScrabbleFacebookCallback. sendGameRequest registers the instance for
 * activity events, so onActivityResult can forward results to its CallbackManager, which drives
 * the dialog callbacks. The dialog is built and shown on the UI thread of the current activity.
 * Without an open session the callback gets a failure message right away. ShowGameRequestDialog is
 * the static entry point and creates a new instance for each request.
 */
package com.ea.scrabble.facebook;

import android.app.Activity;
import android.content.Intent;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.ApplicationLifecycle;
import com.ea.nimble.Facebook;
import com.ea.nimble.IApplicationLifecycle;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.Arrays;
import java.util.List;

public class ScrabbleFacebook implements IApplicationLifecycle.ActivityEventCallbacks {
    public static final String COMPONENT_ID = "com.ea.scrabble.facebook";

    /**
     * One per instance; the dialog callback is registered on it, and it sees only the results that
     * onActivityResult passes along.
     */
    private CallbackManager m_callbackManager = CallbackManager.Factory.create();
    private ScrabbleFacebookCallback m_sendGameRequestCallback = null;

    public void sendGameRequest(String toRecipients, String message, final ScrabbleFacebookCallback callback) {
        m_sendGameRequestCallback = callback;
        ApplicationLifecycle.getComponent().registerActivityEventCallbacks(this);
        final String to = toRecipients;
        // A null message becomes "Game Request".
        final String toMassage = message != null ? message : "Game Request";

        ApplicationEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ApplicationEnvironment.getCurrentActivity();
                if(Facebook.getComponent().hasOpenSession()){

                GameRequestDialog requestDialog = new GameRequestDialog(ApplicationEnvironment.getCurrentActivity());
                requestDialog.registerCallback(m_callbackManager,
                        new FacebookCallback<GameRequestDialog.Result>() {
                            public void onSuccess(GameRequestDialog.Result result) {
                                if (callback != null) {
                                    // On success the request id is reported with an empty error.
                                    // On cancel or error an empty id is reported with a message.
                                    // Each path clears the stored callback.
                                    callback.callback(result.getRequestId(), "");
                                    m_sendGameRequestCallback = null;
                                }
                            }

                            public void onCancel() {
                                if (callback != null) {
                                    callback.callback("", "User canceled request");
                                    m_sendGameRequestCallback = null;
                                }
                            }

                            public void onError(FacebookException exception) {
                                if (callback != null) {
                                    // A null exception gives a null error string; otherwise the
                                    // error is the fixed text "Request failed".
                                    callback.callback("", exception != null ? "Request failed" : null);
                                    m_sendGameRequestCallback = null;
                                }
                            }
                        });

                List<String> to_ = null;
                if(to != null) {
                    // Recipients arrive as one comma-separated string, so "a,b" gives [a, b];
                    // spaces stay part of each id, and a null string leaves the list null.
                    String[] recipientsArray = to.split(",");
                    to_ = Arrays.asList(recipientsArray);
                }

                GameRequestContent content = new GameRequestContent.Builder()
                        .setRecipients(to_)
                        .setMessage(toMassage)
                        .build();
                requestDialog.show(content);
                } else {
                    if (callback != null) {
                        callback.callback("", "Request failed as there is no active session.");
                        m_sendGameRequestCallback = null;
                    }
                }
            }
        });
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        m_callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public boolean onBackPressed() {
        return true;
    }


    public static void ShowGameRequestDialog(String toRecipients, String message, final ScrabbleFacebookCallback callback) {
        ScrabbleFacebook fbIntent = new ScrabbleFacebook();
        fbIntent.sendGameRequest(toRecipients, message, callback);
    }
}
