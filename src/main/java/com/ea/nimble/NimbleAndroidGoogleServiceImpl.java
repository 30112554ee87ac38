/*
 * Runs Google Play Games sign-in as a Nimble component and reports each login state change through
 * the native notifyStateChange. restore() disables the component when either required config value
 * is missing; otherwise it registers for activity events and auto-connects a GoogleApiClient using
 * the scopes saved by the last successful login. login() builds a new client in MANUAL mode.
 * Connection outcomes arrive in onConnected or onConnectionFailed, and a manual failure that has a
 * resolution opens the sign-in UI, whose result returns through onActivityResult. Every path ends
 * in handleSignInResult, which updates state and the saved scopes and fires the one-shot login
 * callback. All methods share mGoogleApiClient, mState, mPlayerId, mScopes, mLoginCallback and
 * mResolvingError.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashMap;

public class NimbleAndroidGoogleServiceImpl extends Component implements
		INimbleAndroidGoogleService, LogSource,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		IApplicationLifecycle.ActivityEventCallbacks {
	/**
	 * AUTO marks connections started by restore or resume, and MANUAL marks those started by
	 * login; onConnectionFailed opens a resolution UI only in MANUAL mode.
	 */
	public enum LoginMode {
		AUTO, MANUAL
	};

	/**
	 * The current client. Connection callbacks check this field to tell events from the live
	 * client apart from those of a replaced one; logout and re-login set it to null.
	 */
	private GoogleApiClient mGoogleApiClient = null;
	private LoginMode mLoginMode;
	/**
	 * Extra scopes for the next or current connection; null means the games scope alone. They are
	 * saved on successful login, cleared on logout and reloaded by restore.
	 */
	private ArrayList<String> mScopes = null;
	/**
	 * Set by login and cleared by handleSignInResult right after it is invoked, so one login
	 * request gets at most one answer.
	 */
	private RequestCallback mLoginCallback = null;
	private final static String PERSISTENCE_KEY_LOGIN_SCOPES = "loginScopes";

	/**
	 * True while a resolution activity is open. It blocks a second resolution and is cleared by
	 * onActivityResult, by logout, or when the resolution intent cannot be sent.
	 */
	private boolean mResolvingError = false;
	/**
	 * Starts as INITIALIZING; restore can move it to DISABLED, and after that only updateState
	 * changes it, to LOGGED_IN or LOGGED_OUT.
	 */
	private INimbleAndroidGoogleService.State mState = INimbleAndroidGoogleService.State.INITIALIZING;
	private String mPlayerId = null;
	/**
	 * Request code passed to startResolutionForResult; onActivityResult acts only on results
	 * carrying it.
	 */
	private final static int RC_SIGN_IN = 1001;

	// singleton pattern

	private NimbleAndroidGoogleServiceImpl() {
	}

	/**
	 * Creates the single instance and registers it with Base under the id that getComponentId
	 * returns and getComponent looks up.
	 */
	private static void initialize() {
		NimbleAndroidGoogleServiceImpl component = new NimbleAndroidGoogleServiceImpl();
		Base.registerComponent(component, "com.ea.nimble.android.google");
	}

	@Override
	public String getComponentId() {
		return "com.ea.nimble.android.google";
	}

	public static NimbleAndroidGoogleServiceImpl getComponent() {
		return (NimbleAndroidGoogleServiceImpl)Base
				.getComponent("com.ea.nimble.android.google");
	}

	@Override
	public String getLogSourceTitle() {
		return "GoogleService";
	}

	/**
	 * The games API and games scope are always added, then each stored scope. Any previous client
	 * is disconnected before the new one replaces it.
	 */
	private void setupGoogleApiClient(LoginMode loginMode) {
		mLoginMode = loginMode;

		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
				ApplicationEnvironment.getCurrentActivity()).addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);

		if (mScopes != null) {
            // The games scope is skipped in the loop because the builder already holds it; if
            // mScopes contains the games scope and one other, only the other is added here.
            String gamesScope = Games.SCOPE_GAMES.toString();
			for (String scope : mScopes) {
                if (scope.equals(gamesScope))
                    continue;
				builder.addScope(new Scope(scope));
			}
		}

		if (mGoogleApiClient != null) {
			Log.Helper.LOGW(this,
					"There is still another GoogleApiClient, clean it first!");
			mGoogleApiClient.disconnect();
			mGoogleApiClient = null;
		}
		mGoogleApiClient = builder.build();
		// connect() returns at once; the outcome arrives later in onConnected or
		// onConnectionFailed, which read mLoginMode as set above.
		mGoogleApiClient.connect();
	}

	@Override
	public void restore() {
		Log.Helper.LOGV(this, "restore()");

		// The config check runs only while INITIALIZING, and both values must exist, or the
		// component becomes DISABLED and skips auto-login.
		if (mState == INimbleAndroidGoogleService.State.INITIALIZING) {
			if (!NimbleApplicationConfiguration
					.configValueExists("com.google.android.gms.games.APP_ID")
					|| !NimbleApplicationConfiguration
							.configValueExists("GoogleServerClientId")) {

				Log.Helper
						.LOGV(this,
								"The google authentication is disabled as Google Games APP_ID and clientId not found.");
				updateState(
						INimbleAndroidGoogleService.State.DISABLED, null);
			}
		}

		if (mState != INimbleAndroidGoogleService.State.DISABLED) {
			Log.Helper.LOGV(this, "Attempting autologin at launch");
			// Needed so the RC_SIGN_IN result of a resolution reaches onActivityResult.
			ApplicationLifecycle.getComponent().registerActivityEventCallbacks(this);

			// Null when no login has succeeded or after logout, in which case auto-login asks for
			// the games scope alone.
			mScopes = (ArrayList<String>) PersistenceService
					.getPersistenceForNimbleComponent("com.ea.nimble.android.google",
							Persistence.Storage.DOCUMENT).getValue(
							PERSISTENCE_KEY_LOGIN_SCOPES);
			setupGoogleApiClient(LoginMode.AUTO);
		}
	}

	@Override
	public void resume() {
		Log.Helper.LOGV(this, "resume()");

		// Only a client that is already connected gets a reconnect, in AUTO mode so a failure
		// shows no UI; the resulting onConnected lets updateState detect a player switch.
		if (mState != INimbleAndroidGoogleService.State.DISABLED) {
			Log.Helper.LOGV(this, "Attempting autologin at resume");

			if (mGoogleApiClient != null) {
                if (mGoogleApiClient.isConnected() == true) {
                    mLoginMode = LoginMode.AUTO;
                    mGoogleApiClient.reconnect();
                }
			}
		}
	}

    /**
     * A different state stores the player id and state and notifies once. The same LOGGED_IN state
     * with a new id notifies twice, LOGGED_OUT then LOGGED_IN; for example, LOGGED_IN as a to
     * LOGGED_IN as b gives two notifications. Any other repeat, such as LOGGED_OUT to LOGGED_OUT,
     * gives none.
     */
    private void updateState(INimbleAndroidGoogleService.State newState, String newPlayerId) {
		if (mState != newState) {
			Log.Helper.LOGV(this, "Internal state changed.");

            mPlayerId = newPlayerId;
			mState = newState;
            notifyStateChange();
		} else {
			// Different account switch while logged-in.
			if (newState == INimbleAndroidGoogleService.State.LOGGED_IN && mPlayerId.equals(newPlayerId) == false) {
				Log.Helper.LOGV(this, "Account switch from %s to %s, logout first before login", mPlayerId, newPlayerId);

                mPlayerId = null;
                mState = INimbleAndroidGoogleService.State.LOGGED_OUT;
                notifyStateChange();

                //to login the new player
				Log.Helper.LOGV(this, "Account switch login");
				mPlayerId = newPlayerId;
				mState = INimbleAndroidGoogleService.State.LOGGED_IN;
				notifyStateChange();
			}
		}
	}

	@Override
	public INimbleAndroidGoogleService.State getState() {
		Log.Helper.LOGV(this, "getState()");
		return mState;
	}

	@Override
	public void login(ArrayList<String> scopes,
			INimbleAndroidGoogleService.RequestCallback callback) {
		Log.Helper.LOGV(this, "login()");

		// Policy:
		// If already logged in and with same scopes -> Do nothing
		// If already logged in but with different scopes -> Logout then do login again
		if (mState == INimbleAndroidGoogleService.State.LOGGED_IN) {
			boolean alreadyLoggedIn = false;
			if (scopes == null) {
				alreadyLoggedIn = true;
			} else {
				// The order of scopes does not matter: stored [A, B] against requested [B, A]
				// passes both the containsAll and the size checks.
				if (mScopes != null && mScopes.containsAll(scopes)
						&& mScopes.size() == scopes.size()) {
					alreadyLoggedIn = true;
				}
			}

			if (alreadyLoggedIn) {
				String msg = "Already logged-in with the same scopes, return with no operation.";
				Log.Helper.LOGW(this, msg);
                callback.callback(null, new NimbleGoogleError(
                        NimbleGoogleError.Code.ACCOUNT_ALREADY_LOGGED_IN, msg));
				return;
			} else {
				Log.Helper
						.LOGV(this,
								"Login with new scopes, we logout the previous authentication explicitly to ensure the consistent expectation");
				// The old client is dropped and LOGGED_OUT is notified before the new client
				// starts connecting, so the native side sees the logout before the new login.
				if (mGoogleApiClient != null) {
					mGoogleApiClient.disconnect();
					mGoogleApiClient = null;
				}	
				updateState(
                        INimbleAndroidGoogleService.State.LOGGED_OUT, null);
			}
		}

		// The new scopes are set before the client is built, so setupGoogleApiClient adds them and
		// handleSignInResult saves them if login succeeds.
		mScopes = scopes;
		mLoginCallback = callback;
		setupGoogleApiClient(LoginMode.MANUAL);
	}

	@Override
	public void logout() {
		Log.Helper.LOGV(this, "logout()");

		if (mState == INimbleAndroidGoogleService.State.LOGGED_IN) {
			// Clearing the saved scopes makes the next restore auto-connect with the games scope
			// alone.
			PersistenceService.getPersistenceForNimbleComponent("com.ea.nimble.android.google",
					Persistence.Storage.DOCUMENT).setValue(
					PERSISTENCE_KEY_LOGIN_SCOPES, null);
			mScopes = null;

			if (mGoogleApiClient != null) {
				try {
					// A signOut failure is only logged; the disconnect and the LOGGED_OUT update
					// below still run.
					Games.signOut(mGoogleApiClient);
				} catch (Exception e) {
					Log.Helper.LOGW(this,
							"Error while signing out from Google Games.\nCause: %s",
							e.getMessage());
				}
                mGoogleApiClient.disconnect();
                mGoogleApiClient = null;
            }
            updateState(
                    INimbleAndroidGoogleService.State.LOGGED_OUT, null);

		}

        // When not logged in, this drops a client that is connecting or has failed. mLoginCallback
        // is left as it is. The result of an open resolution is then ignored, so it no longer
        // counts as resolving.
        if ( mGoogleApiClient != null ) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        mResolvingError = false;
	}

	@Override
	public void requestUserInfo(
			final INimbleAndroidGoogleService.RequestCallback callback) {
		// The callback is invoked exactly once on every path. A success map always holds playerId
		// and displayName, and holds iconImageUri and title only when Google supplies them.
		Log.Helper.LOGV(this, "requestUserInfo()");

		if (!isLoggedIn()) {
			String msg = "Need log into Google account before requesting user info.";
			Log.Helper.LOGW(this, msg);
            callback.callback(null, new NimbleGoogleError(
                    NimbleGoogleError.Code.ACCOUNT_LOGIN_REQUIRED, msg));
		} else {
			Player currPlayer = Games.Players
					.getCurrentPlayer(mGoogleApiClient);
			if (currPlayer != null) {
				HashMap<String, Object> dataMap = new HashMap<String, Object>();

				String playerId = currPlayer.getPlayerId();
				if (Utility.validString(playerId)) {
					dataMap.put("playerId", playerId);
					dataMap.put("displayName",
							Utility.safeString(currPlayer.getDisplayName()));
					Uri iconImageUri = currPlayer.getIconImageUri();
					if (iconImageUri != null) {
						dataMap.put("iconImageUri", iconImageUri.toString());
					}
					String title = currPlayer.getTitle();
					if (Utility.validString(title)) {
						dataMap.put("title", title);
					}
                    callback.callback(dataMap, null);
				}
                else {
                    callback.callback(null, new NimbleGoogleError(
                           NimbleGoogleError.Code.INVALID_PLAYER_ID_FROM_GOOGLE,
                           "PlayerId from google is invalid."));
                }
			} else {
                callback.callback(null, new NimbleGoogleError(
                       NimbleGoogleError.Code.GET_USER_INFO_FAIL, "User info not available."));
            }
		}
	}

	@Override
	public void requestServerAuthCode(final String serverCleintId,
			final INimbleAndroidGoogleService.RequestCallback callback) {
		Log.Helper.LOGV(this, "requestServerAuthCode()");

		// On success the answer comes later, through the ResultCallback; an exception thrown while
		// making the request is reported at once with its cause.
		if (isLoggedIn()) {
            try {
                PendingResult<Games.GetServerAuthCodeResult> pendingResult = Games.getGamesServerAuthCode(mGoogleApiClient, serverCleintId);
                pendingResult.setResultCallback(new ResultCallback<Games.GetServerAuthCodeResult>() {
                    @Override
                    public void onResult(Games.GetServerAuthCodeResult getServerAuthCodeResult) {
                        HashMap<String, Object> dataMap = null;
                        Error error = null;

                        // Exactly one of dataMap and error is non-null when the callback runs.
                        Status status = getServerAuthCodeResult.getStatus();
                        if (status.isSuccess()) {
                            dataMap = new HashMap<String, Object>();
                            dataMap.put("serverAuthCode", getServerAuthCodeResult.getCode());
                        }
                        else {
                            // The raw Google status code is kept in an inner Error under the
                            // common-status domain, with its readable name from CommonStatusCodes.
                            int statusCode = status.getStatusCode();
                            error = new NimbleGoogleError(
                                    NimbleGoogleError.Code.GET_SERVER_AUTH_CODE_FAIL,
                                    "Get server auth code failed because of error code from Google CommonStatusCodes",
                                    new Error(NimbleGoogleError.GOOGLE_COMMON_STATUS_CODES_ERROR_DOMAIN, statusCode, CommonStatusCodes.getStatusCodeString(statusCode)));
                        }

                        callback.callback(dataMap, error);
                    }
                });
            }
            catch(Exception e) {
                Error error = new NimbleGoogleError(
                        NimbleGoogleError.Code.GET_SERVER_AUTH_CODE_FAIL,
                        "Get server auth code failed. Google Games might have already logged out. Trying logging out and logging in again.",
                        e.getCause());

                callback.callback(null, error);
            }
		} else {
            callback.callback(null, new NimbleGoogleError(
                    NimbleGoogleError.Code.ACCOUNT_LOGIN_REQUIRED, "Logging in to Google account before request user info."));
		}
	}

	/*
	 * Helper methods
	 */

	private boolean isLoggedIn() {
		// The state alone is not enough, because Games calls need an existing, connected client.
		return mState == INimbleAndroidGoogleService.State.LOGGED_IN
				&& mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	@SuppressWarnings("unused")
	private String getCurrentPlayerId() {
		if (isLoggedIn()) {
			Player currPlayer = Games.Players
					.getCurrentPlayer(mGoogleApiClient);
			if (currPlayer != null)
				return currPlayer.getPlayerId();
		}
		return null;
	}

	/**
	 * Every sign-in outcome ends here. Success without a current player holding a valid id becomes
	 * an INVALID_PLAYER_ID_FROM_GOOGLE error, and every failure path sets LOGGED_OUT.
	 */
	private void handleSignInResult(Error error) {

		// On success, persists the login scopes and updates the state with the current player
		if (error == null) {
			Player currPlayer = Games.Players
					.getCurrentPlayer(mGoogleApiClient);
			if (currPlayer != null
					&& Utility.validString(currPlayer.getPlayerId())) {
				Log.Helper.LOGV(this, "Login successful.");

				Persistence persistence = PersistenceService
						.getPersistenceForNimbleComponent("com.ea.nimble.android.google",
								Persistence.Storage.DOCUMENT);
				// Saved before updateState so a restore on the next launch reuses these scopes for
				// auto-login.
				persistence.setValue(PERSISTENCE_KEY_LOGIN_SCOPES, mScopes);

                updateState(INimbleAndroidGoogleService.State.LOGGED_IN, currPlayer.getPlayerId());
			} else {
				String msg = "Login succeeded without valid playerId, cannot proceed.";
				Log.Helper.LOGV(this, msg);
				error = new NimbleGoogleError(
						NimbleGoogleError.Code.INVALID_PLAYER_ID_FROM_GOOGLE, msg);
				updateState(
						INimbleAndroidGoogleService.State.LOGGED_OUT, null);
			}
		} else {
			Log.Helper.LOGW(this, "Login failed : " + error.toString());
			updateState(
                    INimbleAndroidGoogleService.State.LOGGED_OUT, null);
		}

		// Receives null data plus the final error, which is null on success and can be the one
		// made above; auto-connections with no pending login skip this.
		if (mLoginCallback != null) {
			mLoginCallback.callback(null, error);
			mLoginCallback = null;
		}
	}

	/*
	 * ConnectionCallbacks
	 */

    @Override
	public void onConnected(Bundle bundle) {
		Log.Helper.LOGV(this, "onConnected()");

        // An event that arrives while the current client is missing or not connected is taken as
        // coming from a replaced client.
        if ( mGoogleApiClient != null && mGoogleApiClient.isConnected() == true) {
            handleSignInResult(null);
        }
        else {
            Log.Helper.LOGE(this, "Event onConnected on different GoogleApiClient, ignore it");
        }
	}

	@Override
	public void onConnectionSuspended(int cause) {
        // State is left as it is until the next onConnected arrives.
        Log.Helper.LOGV(this, "onConnectionSuspended(), wait for another onConnected()");
	}

	/*
	 * OnConnectionFailedListener
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
        // A connected current client means the failure came from a replaced client.
        if ( mGoogleApiClient != null && mGoogleApiClient.isConnected() == true) {
            Log.Helper.LOGE(this, "Event onConnectionFailed on different GoogleApiClient, ignore it");
        }
        else {
            Error error = null;
            int errorCode = result.getErrorCode();
            String errorMsg = result.getErrorMessage();
            // When Google supplies no message, the readable name of the status code is used
            // instead.
            if (errorMsg == null) {
                errorMsg = CommonStatusCodes.getStatusCodeString(errorCode);
            }
            Log.Helper.LOGW(this, "onConnectionFailed(). Error=" + errorCode + " - "+ errorMsg);

            // While a resolution is open, failures are only logged; the login then finishes
            // through onActivityResult.
            if (mResolvingError) {
                Log.Helper.LOGV(this, "onConnectionFailed(): Already resolving error");
            }
            else {
                // An AUTO failure, or one without a resolution, never shows UI and goes straight
                // to handleSignInResult, setting LOGGED_OUT; for example, a failed auto-connect at
                // launch sets LOGGED_OUT with no pending callback.
                if (mLoginMode == LoginMode.MANUAL && result.hasResolution()) {
                    Log.Helper.LOGV(this, "The error is resolvable, start resolution.");

                    try {
                        // Set before the UI starts, so a failure that arrives while it is open is
                        // not resolved a second time.
                        mResolvingError = true;
                        result.startResolutionForResult(ApplicationEnvironment.getCurrentActivity(), RC_SIGN_IN);

                    } catch (IntentSender.SendIntentException e) {
                        // Retries the connection when the resolution intent cannot be sent; no
                        // resolution is open, so the next failure is handled again.
                        mResolvingError = false;
                        mGoogleApiClient.connect();
                    }
                }
                else {
                    Log.Helper.LOGV(this, "Cannot resolve error because of LoginMode(%s) and resolution(%s)", mLoginMode.toString(), String.valueOf(result.hasResolution()));
                    error = new NimbleGoogleError(
                            NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED,
                            "Google login failed because of error code from Google ConnectionResult",
                            new Error(NimbleGoogleError.GOOGLE_API_CONNECTION_RESULT_ERROR_DOMAIN, errorCode, errorMsg));
                    // The Google error code and message are kept in an inner Error under the
                    // connection-result domain.
                    handleSignInResult(error);
                }
            }
        }
	}

	/*
	 * ActivityEventCallbacks
	 */

	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		// Results for other request codes, or arriving after logout has dropped the client, are
		// ignored.
		if (mGoogleApiClient != null && requestCode == RC_SIGN_IN) {
			Log.Helper.LOGV(this, "onActivityResult(): resultCode=%d", resultCode);

			//Google have specific error code in case of resultCode not equal RESULT_OK
			//Ref: GamesActivityResultCodes
			mResolvingError = false;
			switch (resultCode) {
				// The user finished the resolution; the client connects again unless a connection
				// is already in progress, and success then arrives through onConnected.
				case Activity.RESULT_OK:
					if (!mGoogleApiClient.isConnecting()
							&& !mGoogleApiClient.isConnected()) {
						mGoogleApiClient.connect();
					}
					break;
				// Backing out of the sign-in UI ends the login as ACCOUNT_LOGIN_CANCELLED with
				// state LOGGED_OUT.
				case Activity.RESULT_CANCELED:
				    handleSignInResult(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_CANCELLED, "User canceled the activity."));
				    break;
				default: {
                    String errorMsg = null;
                    // Every other result code is reported as ACCOUNT_LOGIN_FAILED, with the raw
                    // code kept in an inner Error; the message depends on the code, with a generic
                    // text for codes not listed.
                    switch (resultCode) {
                        case 10002:
                            errorMsg = "Login failed. Possibly the user's account has been disabled, or consent could not be obtained, or " +
                                       "the network is flaky.";
                            break;

                        case 10003:
                            errorMsg = "Login failed. Game is not licensed to the user.";
                            break;

                        case 10004:
                            errorMsg = "Login failed. Game is not properly configured to access the Games service.";
                            break;

                        case 10006:
                            errorMsg = "Login failed. Server request resulted in a network error.";
                            break;

                        default:
                            errorMsg = "Login failed because of other error, check the error code in GamesActivityResultCodes doc";
                            break;
                    }

                    handleSignInResult(new NimbleGoogleError(
                            NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED,
                            "Google login & auto resolving failed because of error code from Google GamesActivityResultCodes",
                            new Error(NimbleGoogleError.GOOGLE_GAMES_ACITIVTY_RESULT_CODES_ERROR_DOMAIN,
                                    resultCode, errorMsg)));
                    break;
                }
			}
		}
	}

	@Override
	public void onNewIntent(Activity activity, Intent intent){}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){}

	@Override
	public boolean onBackPressed(){
		return false;
	}

	/*
	 * Native methods
	 */

	protected native void notifyStateChange();
}
