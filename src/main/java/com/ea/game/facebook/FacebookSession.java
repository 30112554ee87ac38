/*
 * Connects native game code to the Facebook Android SDK. Native code drives login, logout, feed
 * publishing, app requests and token extension through the public methods, and each outcome
 * returns through a JNI callback. The expected order is: constructor, setApplicationId, onCreate,
 * initFacebook, then any operation, and finally shutdownFacebook and onDestroy. Dialog work is
 * posted to the UI thread through the TaskLauncher, while Graph requests go through the
 * AsyncFacebookRunner. On login, SessionListener saves the session and requests profile data, and
 * UserRequestListener fills the cached user fields before reporting success to native code.
 */
package com.ea.game.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;

import com.ea.easp.Debug.Log;
import com.ea.easp.TaskLauncher;
import com.facebook.Session;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSession {
    /**
     * Tag used by every log call in this class.
     */
    private static final String kMODULE_TAG = "FacebookSession";

    
    // ************************************************************************
    // NATIVE JAVA INTERFACE FOR EASP
	//   - Native Methods
	//       java -> native (Login Interface)
	//       
	// ************************************************************************

    /* Init Facebook session - called when initializing the easp
	 * module */
    public native void initJNI();

    
    /* Login Interface - called when logging in to Facebook */
    // Successful login
    public native void onLoginSucceededJNI();
    // Failed login
    public native void onLoginFailedJNI(int errorCode);
    // Cancelled login
    public native void onLoginCancelledJNI();
    // Logout - succeeded
    public native void onLogoutSucceededJNI();
    /**
     * Called from initFacebook when a stored session is still valid, just before the login-success
     * event is raised for it.
     */
    public native void onResumingJNI();
    
    // ************************************************************************
    
    
    // ************************************************************************
    // NATIVE JAVA INTERFACE FOR EASP
    //   - Native Methods
    //       java -> native (publishXXXXX interface) 
    // ************************************************************************
    
    public native void onPublishSucceededJNI();
    
    /**
     * The error code comes from a FacebookError, a DialogError, or the error.code field of a Graph
     * response, depending on which listener reports it.
     */
    public native void onPublishFailedJNI(int errorCode);
    // Cancelled publish
    public native void onPublishCancelledJNI();
    
    // ************************************************************************
    
    
    // ************************************************************************
    // NATIVE JAVA INTERFACE FOR EASP
    //   - Native Methods
    //       java -> native (app request interface)
    // ************************************************************************
    
    public native void onAppRequestSucceededJNI(boolean isFrictionless);

    /**
     * Receives the code from the FacebookError or DialogError raised by the apprequests dialog.
     */
    public native void onAppRequestFailedJNI(int errorCode);
    
    /**
     * Also used when the dialog completes with an empty result bundle, not only on an explicit
     * cancel.
     */
    public native void onAppRequestCancelledJNI();
    
    // ************************************************************************
    
    
    // ************************************************************************
    // NATIVE JAVA INTERFACE FOR EASP
    //   - Native Methods
    //       java -> native (token extended interface)
    // ************************************************************************
    
    public native void onAccessTokenExtendedJNI();
    /**
     * Invoked from onDestroy so the native side can release its state before the activity
     * reference is dropped.
     */
    public native void shutdownJNI();


    /**
     * Used for showing dialogs and for SessionStore access; onDestroy sets it to null, so no
     * Facebook call may run after onDestroy.
     */
    private Activity mActivity;
    /**
     * Null until initFacebook and again after shutdownFacebook; every method that dereferences it
     * needs initFacebook to have run first.
     */
    private Facebook mFacebook;
    /**
     * Wraps mFacebook for asynchronous Graph requests; it is created and cleared together with
     * mFacebook.
     */
    private AsyncFacebookRunner mAsyncRunner;
    /**
     * Kept so that shutdownFacebook can unregister the same instance that initFacebook registered.
     */
    private SessionListener mSessionListener;
    /**
     * Must be set through setApplicationId before initFacebook, because it is passed to the
     * Facebook constructor and to SessionStore.
     */
    private String mApplicationId;
    private SharedPreferences mPrefs;
    /**
     * Runs dialog and logout work through runInUIThread; it is built once in the constructor from
     * a Handler and the GL view.
     */
    private TaskLauncher mTaskLauncher;
    
    /**
     * Profile data cached from the "me" request. The fields stay null until UserRequestListener
     * fills them and are reset on init, shutdown and logout.
     */
    private String mUID;
    private String mFirstName;
    private String mName;
    private String mPicture;
    private String mEmail;
    
    /**
     * new Handler() binds to the looper of the thread that runs this constructor.
     */
    public FacebookSession(Activity activity, SharedPreferences perferences, final GLSurfaceView contentView) {
    	mActivity   = activity;
    	mPrefs      = perferences;
    	mTaskLauncher = new TaskLauncher(new Handler(),contentView);
    	resetUserData();
    }
    
    public void onCreate() {
    	Log.d(kMODULE_TAG, "onCreate()...");
    	
    	// Registers with the native module; this must happen before any of the JNI callbacks below
    	// fire.
    	initJNI();
    	
    	Log.d(kMODULE_TAG, "...onCreate()");
    }

    /**
     * Builds the SDK objects from mApplicationId, restores any saved token and subscribes to auth
     * and logout events.
     */
    public void initFacebook() {
    	Log.d(kMODULE_TAG, "initFacebook()...");
    	
    	mFacebook = new Facebook(mApplicationId);
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        mSessionListener = new SessionListener();
        
        // The saved token has to be restored before the validity check below, or a previous login
        // would never be resumed.
        SessionStore.restore(mApplicationId, mFacebook, mActivity);
        SessionEvents.addAuthListener(mSessionListener);
        SessionEvents.addLogoutListener(mSessionListener);
        
        resetUserData();
        
        // With a valid restored token, the native side is told it is resuming, and the success
        // event then triggers the user-data fetch without showing a dialog.
        if (mFacebook.isSessionValid()) {
    	  onResumingJNI();
          SessionEvents.onLoginSuccess();
        }
        
    	Log.d(kMODULE_TAG, "...initFacebook()");
    }

    /**
     * Unregisters the listener so a later initFacebook does not leave a stale one subscribed;
     * after this call, any method that uses mFacebook throws NullPointerException until
     * initFacebook runs again.
     */
    public void shutdownFacebook() {
    	resetUserData();
    	SessionEvents.removeAuthListener(mSessionListener);
        SessionEvents.removeLogoutListener(mSessionListener);
        mSessionListener = null;
        mAsyncRunner     = null;
        mFacebook        = null;
    }
    
    /**
     * Does not call shutdownFacebook; the SDK objects and listeners stay registered unless that is
     * called separately.
     */
    public void onDestroy() {
    	Log.d(kMODULE_TAG, "onDestroy()...");
    	
    	shutdownJNI();
    	
    	mActivity = null;    	
    	
    	mPrefs    = null;
    	
    	Log.d(kMODULE_TAG, "...onDestroy()");
    }

    
    /**
     * Forwards the result of the authorization activity to the SDK, which then completes the
     * pending authorize call and calls its dialog listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.i(kMODULE_TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
    	mFacebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    public void setApplicationId(String appId) {
    	Log.i(kMODULE_TAG, "setApplicationId appId=" + appId);
    	mApplicationId = appId;
    }
    
    private void resetUserData() {
    	mUID = null;
    	mFirstName = null;
    	mName = null;
    	mPicture = null;
    	mEmail = null;
    }
    
    /**
     * The outcome arrives in RefreshTokenListener, which saves the token and notifies native code
     * only on success.
     */
    public void extendAccessTokenIfNeeded() {
    	mFacebook.extendAccessTokenIfNeeded(mActivity, new RefreshTokenListener());    
    }
    
    public boolean isSessionValid() {
    	return mFacebook.isSessionValid();
    }
    
    public String getAccessToken() {
    	return mFacebook.getAccessToken();
    }
    
    public String getUID() {
    	return mUID;
    }
    
    public String getFirstName() {
    	return mFirstName;
    }
    
    public String getFullName() {
    	return mName;
    }
    
    public String getPicture() {
    	return mPicture;
    }
    
    public String getEmail() {
    	return mEmail;
    }
    
    /**
     * Opens the "feed" dialog addressed to uid. The bundle is built on the calling thread, but the
     * dialog is shown through the task launcher, and its result goes to PublishDialogListener.
     */
    public void publish(final String uid, final String message, 
    					final String name, final String caption,
    					final String description, final String link, 
    					final String picture) {
    	Log.d(kMODULE_TAG, "publish()...");
    	
    	final Bundle parameters = new Bundle();
    	parameters.putString("to", uid);
        parameters.putString("message", message);
        parameters.putString("name", name);
        parameters.putString("caption", caption);
        parameters.putString("description", description);
        parameters.putString("link", link);
        parameters.putString("picture", picture);
       
        // A local class holds the bundle so the runnable owns the parameters it was created with.
        class FacebookPublishRunnable implements Runnable {
        	Bundle mParameters;
        	
        	FacebookPublishRunnable(Bundle parameters) {
        		mParameters = parameters;
        	}
        	
        	@Override
        	public void run() {
        		mFacebook.dialog(mActivity, "feed", mParameters, new PublishDialogListener());
        	}
        };
        mTaskLauncher.runInUIThread(new FacebookPublishRunnable(parameters));
        
        
    	Log.d(kMODULE_TAG, "...publish()");
    }
    
    /**
     * Posts to the feed without any UI, using a Graph POST to "<uid>/feed". For example, uid "me"
     * gives the path "me/feed", so no "to" parameter is needed. The result goes to
     * PublishRequestListener.
     */
    public void silentPublish(final String uid, final String message, 
			final String name, final String caption,
			final String description, final String link, 
			final String picture)
	{
		Log.d(kMODULE_TAG, "silentPublish()...");
		
		final Bundle parameters = new Bundle();
		parameters.putString("message", message);
		parameters.putString("name", name);
		parameters.putString("caption", caption);
		parameters.putString("description", description);
		parameters.putString("link", link);
		parameters.putString("picture", picture);
       
		// If request throws synchronously, the exception is only printed and no native callback
		// fires for this publish.
		try {
			mAsyncRunner.request(uid + "/feed", 
					             parameters, 
					             "POST", 
					             new PublishRequestListener(),
					             null);
		} catch(Exception e) {
			e.printStackTrace();
		}
       
		Log.d(kMODULE_TAG, "...silentPublish()");
	}

    
    /**
     * Opens the "apprequests" dialog on the UI thread; the title is sent as notification_text, and
     * the outcome goes to AppRequestsListener.
     */
    public void appRequest(final String uid,
    	                   final String message,
    	                   final String title) {
    	Log.d(kMODULE_TAG, "appRequest()...");
    	
    	final Bundle parameters = new Bundle();
    	parameters.putString("to",uid);
    	parameters.putString("message",message);
    	parameters.putString("notification_text", title);
    	
    	class FacebookAppRequestRunnable implements Runnable {
        	Bundle mParameters;

        	FacebookAppRequestRunnable(Bundle parameters) {
        		mParameters = parameters;
        	}
        	
        	@Override
        	public void run() {
        		mFacebook.dialog(mActivity, "apprequests", mParameters, new AppRequestsListener());
        	}
        };
        
        mTaskLauncher.runInUIThread(new FacebookAppRequestRunnable(parameters));    	
        
    	Log.d(kMODULE_TAG, "...appRequest()");
    }
    
    /**
     * Fetches the current user's profile with an explicit field list; the response is parsed by
     * UserRequestListener, which ends the login flow.
     */
    private void requestUserData() {
    	Log.d(kMODULE_TAG, "requestUserData()...");
    	
    	final Bundle params = new Bundle();
    	// The field names must match the keys that UserRequestListener reads: first_name, name,
    	// picture and email.
    	params.putString("fields", "first_name, name, picture, email");
    	try {
    		mAsyncRunner.request("me", params, new UserRequestListener());
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	Log.d(kMODULE_TAG, "...requestUserData()");
    }
    
    /**
     * Login goes either straight to the success event or through the authorization dialog; in both
     * cases, SessionListener handles the rest.
     */
    public void facebookLogin(String extendedPermissions) {
    	Log.d(kMODULE_TAG, "facebookLogin()...");
    
        boolean hasBeenIntialized = SessionStore.restore(mApplicationId, mFacebook, mActivity);
        if(hasBeenIntialized) {
          /* Token is valid, we are already logged in, just send the
             success signals */
          SessionEvents.onLoginSuccess();
         } else {
          /* Try to login with the specified permissions. */
          authorize(extendedPermissions, new LoginDialogListener());
         }

    	Log.d(kMODULE_TAG, "...facebookLogin()");
    }

    /**
     * Permission splitting and the SDK authorize call both run in the task launcher's runnable,
     * and the result comes back through the given LoginDialogListener.
     */
    private void authorize(String permissions, LoginDialogListener listener) {
    	Log.d(kMODULE_TAG, "authorize()...");
    	
    	class FacebookLoginRunnable implements Runnable {
    		String mPermissions;
    		LoginDialogListener mListener;
    		
    		FacebookLoginRunnable(String permissions, LoginDialogListener listener) {
    			mPermissions = permissions;
    			mListener    = listener;
    		}
    		
    		@Override
    		public void run() {
    			// The split does not trim. "email,user_likes" gives two entries, but "email,
    			// user_likes" keeps a leading space on the second one, and an empty string gives
    			// one empty entry.
    			String[] permissionsArray = mPermissions.split(",");
    			// This loop only logs each requested permission.
    			for(int i = 0; i != permissionsArray.length; i++) {
    				Log.i(kMODULE_TAG, "    " + permissionsArray[i]);
    			}
    			
    			mFacebook.authorize(mActivity, permissionsArray, mListener);
    		}
    	};

        mTaskLauncher.runInUIThread(new FacebookLoginRunnable(permissions, listener));
        
    	Log.d(kMODULE_TAG, "...authorize()");
    }

    /**
     * Logs out locally on the UI thread: it closes the SDK Session, clears the token and its
     * expiry, wipes the stored session and cached profile, and then tells native code that logout
     * succeeded.
     */
    public void facebookLogout() {
    	Log.d(kMODULE_TAG, "facebookLogout()...");
        
        Runnable FacebookLogoutRunnable = new Runnable() {
        	@Override
        	public void run() {
				Session session = mFacebook.getSession();
				session.close();
				// Both the token and the expiry are cleared, so isSessionValid reports false
				// afterwards.
				mFacebook.setAccessToken(null);
				mFacebook.setAccessExpires(0);
				// Without this, the next initFacebook or facebookLogin would restore the old token
				// and log back in.
				SessionStore.clear(mActivity);        
				resetUserData();
				onLogoutSucceededJNI();        			
        	}
        };
        
        mTaskLauncher.runInUIThread(FacebookLogoutRunnable);
        
    	Log.d(kMODULE_TAG, "...facebookLogout()");
    }
    
    /**
     * Receives the SessionEvents raised by login success, failure and cancel, and turns failure
     * and cancel into native callbacks.
     */
    private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

        @Override
        public void onAuthSucceed() {
        	Log.d(kMODULE_TAG, "onAuthSucceed()...");
        	
            // The token is saved before the profile fetch; if that fetch fails,
            // UserRequestListener calls facebookLogout, which clears the store again.
            SessionStore.save(mApplicationId, mFacebook, mActivity);
            // onLoginSucceededJNI is not called here but only after the profile arrives, so native
            // code sees filled user fields when it is notified.
            requestUserData();
            
        	Log.d(kMODULE_TAG, "...onAuthSucceed()");
        }
        
        @Override
        public void onAuthFail(int errorCode) {
        	Log.d(kMODULE_TAG, "onAuthFail()...");
            onLoginFailedJNI(errorCode);
            
        	Log.d(kMODULE_TAG, "...onAuthFail()");
        }

        @Override
        public void onAuthCancel() {
        	Log.d(kMODULE_TAG, "onAuthCancel()...");
            onLoginCancelledJNI();
        	Log.d(kMODULE_TAG, "...onAuthCancel()");
        }
        
        /**
         * Both logout hooks only log or do nothing, because facebookLogout notifies native code
         * itself.
         */
        @Override
        public void onLogoutBegin() {
        	Log.d(kMODULE_TAG, "onLogoutBegin...");
           
        	Log.d(kMODULE_TAG, "...onLogoutBegin()");
        }
        
        @Override
        public void onLogoutFinish() {
        	        	
        }
    }
    
    /**
     * Parses the "me" response. id, first_name and name are required, since getString throws when
     * a key is missing, while email is optional.
     */
    private class UserRequestListener extends BaseRequestListener {
        @Override
        public void onComplete(final String response, final Object state) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                mUID = jsonObject.getString("id");
                mFirstName = jsonObject.getString("first_name");
                mName = jsonObject.getString("name");
                // picture sometime came back as JSONObject or String
                if(jsonObject.get("picture") instanceof JSONObject){
                	mPicture = jsonObject.getJSONObject("picture").getJSONObject("data").getString("url");
                }
                else{
                    mPicture = jsonObject.getString("picture");	
                }
                if(jsonObject.has("email")) { 
                	mEmail = jsonObject.getString("email");
                }                
                
                // Success is reported only after all required fields are stored, so native getters
                // called from this callback see the data.
                onLoginSucceededJNI();
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed profile undoes the login by clearing the token and the store, and
                // native code then gets failure code 0.
                facebookLogout();
                onLoginFailedJNI(0);
            }
        }
        
        @Override
        public void onFacebookError(FacebookError e, final Object state) {
        	super.onFacebookError(e, state);
        	// A Graph error during the profile fetch also logs out, so no half-initialized session
        	// survives.
        	facebookLogout();
        	onLoginFailedJNI(e.getErrorCode());
        }
    }

    /**
     * Treats both a normal completion and an I/O failure as the end of logout, raising
     * onLogoutFinish either way.
     */
    private class LogoutRequestListener extends BaseRequestListener {
        @Override
        public void onComplete(String response, Object state) {
            SessionEvents.onLogoutFinish();
        }

        @Override
        public void onIOException(IOException e, Object state) {
            SessionEvents.onLogoutFinish();
        }
    }

    /**
     * Interprets the Graph POST response: errorCode stays 0 for success, and an error object sets
     * it.
     */
    private final class PublishRequestListener extends BaseRequestListener {
        @Override
        public void onComplete(final String response, final Object state) {
        	Log.d(kMODULE_TAG, "Facebook response : " + response);
        	int errorCode = 0;
        	try {
				JSONObject jsonObject = new JSONObject(response);
				if(jsonObject.has("error")) {
					// For example, {"error":{"code":190}} leads to onPublishFailedJNI(190).
					errorCode = jsonObject.getJSONObject("error").getInt("code");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(errorCode == 0) {
				onPublishSucceededJNI();
			} else {
				onPublishFailedJNI(errorCode);
			}
        }
        
        @Override
        public void onFacebookError(FacebookError e, final Object state) {
        	super.onFacebookError(e, state);
        	onPublishFailedJNI(e.getErrorCode());
        }
    }
    
    /**
     * Errors are only logged and never reported to native code; only a successful extension
     * reaches onAccessTokenExtendedJNI.
     */
    private final class RefreshTokenListener implements Facebook.ServiceListener {

    	@Override
		public void onFacebookError(FacebookError e) {
    		Log.i(kMODULE_TAG, "Extend token facebook error : " + e.getErrorCode());
		}

		@Override
		public void onError(Error e) {
			Log.i(kMODULE_TAG, "Extend token error : " + e.getMessage());
		}

		@Override
		public void onComplete(Bundle values) { 
        	// The refreshed token is saved first, so a restart restores the extended token rather
        	// than the old one.
        	SessionStore.save(mApplicationId, mFacebook, mActivity);
        	onAccessTokenExtendedJNI();
		}
    	
    }
    
    /**
     * Maps the apprequests dialog result to native callbacks.
     */
    private class AppRequestsListener extends BaseDialogListener {
        @Override
        public void onComplete(final Bundle values) {
        	Log.d(kMODULE_TAG, "Facebook response : " + values.toString());
        	// An empty result bundle is treated as a cancel.
        	if(values.isEmpty()) {
        		onAppRequestCancelledJNI();
        	} else {
        		String frictionlessStr = values.getString("frictionless");
        		boolean isFrictionless = false;
        		if(frictionlessStr != null) {
        			// Only the exact string "1" counts as frictionless; a missing value or any
        			// other value gives false.
        			isFrictionless = (frictionlessStr.equals("1")) ? true : false;
        		}
        		onAppRequestSucceededJNI(isFrictionless);
        	}
        }
        
        @Override
        public void onFacebookError(FacebookError error) {
        	super.onFacebookError(error);
        	onAppRequestFailedJNI(error.getErrorCode());
        }

        @Override
        public void onError(DialogError error) {
        	super.onError(error);
        	onAppRequestFailedJNI(error.getErrorCode());
        }

        @Override
        public void onCancel() {
        	onAppRequestCancelledJNI();
        }
    }
    
    private final class PublishDialogListener extends BaseDialogListener {
        @Override
        public void onComplete(final Bundle values) {
        	Log.d(kMODULE_TAG, "Facebook response : " + values.toString());
        	// A completed feed dialog with no values means the user closed it without posting, so
        	// it counts as a cancel.
        	if(values.isEmpty()) {
        		onPublishCancelledJNI();
        	} else {
        		onPublishSucceededJNI();
        	}
        }
        
        @Override
        public void onFacebookError(FacebookError error) {
        	super.onFacebookError(error);
        	onPublishFailedJNI(error.getErrorCode());
        }

        @Override
        public void onError(DialogError error) {
        	super.onError(error);
        	onPublishFailedJNI(error.getErrorCode());
        }

        @Override
        public void onCancel() {
        	onPublishCancelledJNI();
        }
    }

    /**
     * Turns the authorization dialog outcome into SessionEvents, so the registered SessionListener
     * drives the rest of the login.
     */
    private class LoginDialogListener extends BaseDialogListener {
        @Override
        public void onComplete(Bundle values) {
            SessionEvents.onLoginSuccess();
        }

        @Override
        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getErrorCode());
        }

        @Override
        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getErrorCode());
        }

        @Override
        public void onCancel() {
            SessionEvents.onLoginCancel();
        }
    }
    
    /**
     * Unlike its parent, this also calls onLoginSucceededJNI directly, without waiting for the
     * profile fetch that the success event triggers.
     */
    private class AuthorizeDialogListener extends LoginDialogListener {
        @Override
        public void onComplete(Bundle values) {
        	SessionEvents.onLoginSuccess();
            onLoginSucceededJNI();
        }
    }
}
