/*
 * Hosts the Unity player view and adds the platform services the game calls into: audio-state
 * queries, a splash overlay, media-scanner refreshes, clipboard copies, sharing and legacy token
 * reads through the Facebook SDK, and push-notification preferences. onCreate sets the static
 * unityPlayer and mActivity before anything else uses them. It also binds
 * OnAudioFocusChangeListenerService, whose instance arrives later through mAudioFocusConnection,
 * and requests audio focus. Registered UnityImaLifeCycleListener objects are told about pause,
 * resume, orientation changes and back presses. The flag mIsMusicActiveAtStart is shared state
 * written by onWindowFocusChanged and by the focus listener, and read back through
 * isMusicActiveAtStart.
 */
package com.ea.scrabble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ea.nimble.plugin.NimbleActivity;
import com.ea.scrabble.notifications.NotificationManagerHelper;
import com.ea.unity.ima.UnityImaContainer;
import com.ea.unity.ima.UnityImaLifeCycleListener;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.ShareDialog;
import com.millennialmedia.MMSDK;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class UnityPlayerNativeActivity extends NimbleActivity implements UnityImaContainer {

    public static UnityPlayer unityPlayer;
    /**
     * Static methods such as InitMMAds and EnablePushNotification read mActivity, so they only
     * work after onCreate has assigned it.
     */
    public static UnityPlayerNativeActivity mActivity;
    /**
     * Notified in registration order; a listener added twice is notified twice, and remove takes
     * out only its first occurrence.
     */
    private List<UnityImaLifeCycleListener> lifeCycleListeners = new ArrayList<UnityImaLifeCycleListener>();
    /**
     * Null until the service connection reports in, and null again after a disconnect or
     * onDestroy.
     */
    private OnAudioFocusChangeListenerService mAudioFocusListenerService;
    private SplashScreen mSplashScreen = null;
    private boolean isPausedOnFocusLost;


        @Override
        @SuppressLint("MissingPermission")
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            SetScreenOrientation();
            // mUnityPlayer comes from the base class, so super.onCreate must run first; mActivity
            // must be set before InitMMAds, which reads it.
            unityPlayer = mUnityPlayer;
            mActivity = this;
            InitMMAds();
            Intent intent = new Intent(this, OnAudioFocusChangeListenerService.class);
            // Binding is asynchronous: mAudioFocusListenerService stays null, and isMusicActive
            // returns false, until onServiceConnected runs.
            bindService(intent, mAudioFocusConnection, Context.BIND_AUTO_CREATE);

            getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The splash views are added on top of the player
                                                // view, which is passed as the FrameLayout that
                                                // holds them.
                                                mSplashScreen = new SplashScreen(mActivity, unityPlayer);
                                            }
                                    });

            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The duration hint passed with the focus request depends on whether music is already
            // playing when the activity starts: that music is then only asked to duck.
            int duration = (mAudioManager.isMusicActive()) ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK : AudioManager.AUDIOFOCUS_GAIN;
            mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, duration);
        }

        public void CloseSplashScreen() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread because it removes views, and relies on the splash
                    // already created by the runnable posted in onCreate.
                    mSplashScreen.CloseSplashScreen();
                }
            });
        }

        @Override
        protected void onDestroy() {
            if(mAudioFocusListenerService != null) {
                mAudioFocusListenerService = null;
            }
            // Unbinding and abandoning focus undo the two registrations made in onCreate, before
            // the base class tears down.
            unbindService(mAudioFocusConnection);
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(mAudioFocusListener);
            super.onDestroy();
        }

        public String getScenario()
        {
            // A missing scenario extra becomes an empty string, so callers never receive null.
            String passedScenario = getIntent().getStringExtra("scenario");
            if(passedScenario == null)
            {
                return "";
            }
            return passedScenario;
        }

        public boolean getShutdownAfterScenario()
        {
            // When the launching intent omits these extras, shutdown defaults to off and
            // screenshots default to on.
            return getIntent().getBooleanExtra("shutdownafterscenario", false);
        }

        public boolean getShouldMakeScreenshots()
        {
            return getIntent().getBooleanExtra("makescreenshots", true);
        }

        /**
         * Asks the media scanner to index every regular file in the folder. When recursive is
         * true, it then repeats this for each subdirectory, depth first, with one scanFile call
         * per directory.
         */
        private void updateFolder(String folderName, boolean recursive)
        {
            Log.i("ScrabbleActivity", "Updating directory: " + folderName);
            File[] files = new File(folderName).listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });
            String[] paths = new String[files.length];
            for(int i = 0; i < files.length; ++i)
                paths[i] = files[i].getAbsolutePath();

            // Null MIME types let the scanner infer them from each file extension, and a null
            // callback means completion is not reported.
            MediaScannerConnection.scanFile(mActivity, paths, null, null);

            if(recursive)
            {
                files = new File(folderName).listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        return pathname.isDirectory();
                    }
                });
                for(int i = 0; i < files.length; ++i)
                    updateFolder(files[i].getAbsolutePath(), true);
            }
        }

        private void updateFile(String fileName)
        {
            Log.i("ScrabbleActivity", "Updating file: " + fileName);
            String[] paths = new String[1];
            paths[0] = fileName;
            MediaScannerConnection.scanFile(mActivity, paths, null, null);
        }

        @Override
        public void OverrideContentView(View view) {

            // The player is paused even when view is null, so each call should be matched by
            // RevertContentView, which puts the player view back before resuming it.
            unityPlayer.pause();
            if(view != null)
                this.setContentView(view);
        }

        @Override
        public void RevertContentView() {

            this.setContentView(unityPlayer);
            unityPlayer.resume();
        }

        @Override
        public Activity getActivity() {
            return this;
        }

        @Override
        public void AddLifeCycleListener(UnityImaLifeCycleListener listener) {
            lifeCycleListeners.add(listener);
        }

        @Override
        public void RemoveLifeCycleListener(UnityImaLifeCycleListener listener) {
            lifeCycleListeners.remove(listener);
        }

        //Catch back button
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)  {
            // Only the first press of a held key goes to listeners. The first listener that
            // returns true consumes it and the rest are skipped; if none does, the base class
            // handles the key.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                for(UnityImaLifeCycleListener listener : lifeCycleListeners) {
                    if(listener.OnBackKeyPressed()) return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        protected void onPause() {
            // Listeners pause before the base class, and before the notification cache is saved.
            for(UnityImaLifeCycleListener listener : lifeCycleListeners)
                listener.OnPause();

            super.onPause();

            NotificationManagerHelper.SaveNotificationsCache();
        }

        @Override
        protected void onResume() {
            // The order mirrors onPause: the base class resumes first, then the listeners.
            super.onResume();
            for(UnityImaLifeCycleListener listener : lifeCycleListeners)
                listener.OnResume();

            try {
                // Returning to the app clears all of its shown notifications, then drops the
                // stored PushNotification entry; each step has its own try block, so one failure
                // does not skip the other.
                final NotificationManager notifManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notifManager.cancelAll();
            }
            catch (Exception e) {
                Log.i("ScrabbleActivity", "Error while cancel notifications " + e.getMessage() );
            }

            try {
                final Context context = this.getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences("PushNotification", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor =  prefs.edit();
                // Only the PushNotification key is removed; the Enabled flag that
                // EnablePushNotification writes to the same preferences file is kept.
                editor.remove("PushNotification").commit();
            } catch (Exception e) {
                Log.i("ScrabbleActivity", "Error while save canceled notifications " + e.getMessage());
            }

        }

        @Override
        protected void onRestart() {
             super.onRestart();
        }


        /**
         * Reads the system auto-rotate switch; if the setting cannot be read, ars stays 0 and the
         * result is false.
         */
        public boolean GetAutorotateSetting(){
            boolean enabled = false;
            int ars = 0;
            try {
                ars = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            } catch (Exception e) {
                Log.i("ScrabbleActivity", "Can't get auto rotation setting: " + e.getMessage());
            }
            if (ars != 0)
                enabled = true;
            return enabled;
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            if (hasFocus) {
                // On gaining focus the flag first takes the AudioManager answer, then the
                // service's answer when it is bound, which also counts an in-call mode; losing
                // focus leaves the flag unchanged.
                this.mIsMusicActiveAtStart = am.isMusicActive();
                if(mAudioFocusListenerService != null) {
                    this.mIsMusicActiveAtStart = mAudioFocusListenerService.isMusicActive();
                }
            }
            super.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onConfigurationChanged(Configuration configuration) {
            super.onConfigurationChanged(configuration);
            for(UnityImaLifeCycleListener listener : lifeCycleListeners)
                listener.OnOrientationChanged();
        }

        public boolean isMusicActiveAtStart() {
            return this.mIsMusicActiveAtStart;
        }

        /**
         * Unlike isMusicActiveAtStart this queries live state, but it returns false while the
         * service is not bound.
         */
        public boolean isMusicActive() {
            boolean isActive = false;
            if(mAudioFocusListenerService != null) {
                isActive = mAudioFocusListenerService.isMusicActive();
            }
            return isActive;
        }

        public boolean isKeyBoardShown() {
            boolean isKeyboardShown = false;
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(manager == null) {
                Log.d("ScrabbleActivity", "isKeyBoardShown(): InputMethodManager is null!");
            } 
            else if(manager.isAcceptingText()) {
                Log.d("ScrabbleActivity", "Software Keyboard was shown");
                isKeyboardShown = true;
            } 
            else {
                Log.d("ScrabbleActivity", "Software Keyboard was not shown");
            }
            return isKeyboardShown;
        }

        public String getLegacyFacebookToken()
        {
            String token = null;
            // Reads the token stored under access_token in the facebook-session preferences; the
            // result is null when no token was ever saved.
            SharedPreferences savedSession = this.getSharedPreferences(KEY, MODE_PRIVATE);
            if (savedSession != null) {
                token = savedSession.getString(TOKEN, null );
            }
            return token;
        }

        public long getLegacyFacebookTokenExpires()
        {
            long expires = 0;
            SharedPreferences savedSession = this.getSharedPreferences(KEY, MODE_PRIVATE);
            if (savedSession != null) {
                // Returns 0 when no expiry was stored.
                expires = savedSession.getLong(EXPIRES, 0 );
            }
            return expires;
        }

        public void resetLegacyFacebookData()
        {
            SharedPreferences savedSession = this.getSharedPreferences(KEY, MODE_PRIVATE);
            if (savedSession != null) {

                SharedPreferences.Editor sessionEditor = savedSession.edit();

                // The keys are overwritten with an empty token and a zero expiry rather than
                // removed, so getLegacyFacebookToken afterwards returns an empty string, not null.
                sessionEditor.putString(TOKEN, "");
                sessionEditor.putLong(EXPIRES, 0 );

                sessionEditor.commit();
            }
        }

        private void SetScreenOrientation() {
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Physical width and height are in inches: a 1080 x 1920 screen at 400 dpi gives 2.7
            // and 4.8, a diagonal of about 5.5. That is at most 7, so portrait is forced; larger
            // screens keep whatever orientation was already requested.
            double x = Math.pow(dm.widthPixels/dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels/dm.ydpi, 2);
            double screenDiagonal = Math.sqrt(x + y);

            if (screenDiagonal <= PORTRAIT_SIZE_EDGE) // No tablets in portrait
            {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        public boolean FacebookShareLink(String title, String description, String imageUrl, String link)
        {
            // The shared content carries the link, with the title as its quote; true is returned
            // as soon as the web dialog is shown, not when the share completes.
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(link))
                    .setQuote(title)
                    .build();
            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.show(content, ShareDialog.Mode.WEB);
            return true;
        }

        public boolean FacebookShareMedia(String fbAppId, String title, String description, String imageUrl, String link)
        {
        	// Builds an Open Graph game object and wraps it in a games.plays action under the
        	// property game, which is also named as the preview property; the result is shown in
        	// the web share dialog.
        	ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
            		.putString("og:type", "game")
            		.putString("og:title", title)
            		.putString("og:description", description)
            		.putString("og:url", link)
            		.putString("og:image", imageUrl)
            		.build();

            ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
            		.setActionType("games.plays")
            		.putObject("game", object)
            		.build();

            ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
            		.setPreviewPropertyName("game")
            		.setAction(action)
            		.build();

            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.show(content, ShareDialog.Mode.WEB);
            return true;
        }

        public boolean IsDataAccessExpired()
        {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            boolean ret = true;
            // With no current access token, data access counts as expired and true is returned.
            if( accessToken != null ) {
                Log.w("FACEBOOK", "IsDataAccessExpired token date " + accessToken.getDataAccessExpirationTime().toString() + " current date " + Calendar.getInstance().getTime().toString());
                ret = accessToken.isDataAccessExpired();
            }
            return ret;
        }

        public void ReauthorizeDataAccess() {
            // Starts the SDK's data-access reauthorization flow from this activity; its outcome is
            // not returned to the caller.
            LoginManager.getInstance().reauthorizeDataAccess(this);
        }

        /**
        * returns the player country code
        */
        public String getCountryCode() {
            // The country comes from the default locale of the running process.
            return Locale.getDefault().getCountry();
        }

        // ----------- ClipboardTextInfo
        private class ClipboardTextInfo {
            /**
             * Carries the label and text from CopyToClipboard to mHandler inside Message.obj.
             */
            String _label = null;
            String  _text = null;
            public String GetLabel() { return _label; }
            public String GetText() { return _text; }
            public ClipboardTextInfo(String label, String text) {_label = label; _text = text; }
        }

        /**
         * Bound to the main looper, so the clipboard write always happens on the UI thread,
         * whichever thread CopyToClipboard was called from.
         */
        Handler mHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message inputMessage) {
                final Context context = UnityPlayerNativeActivity.this.getApplicationContext();
                ClipboardTextInfo textInfo = (ClipboardTextInfo)inputMessage.obj;
                try {
                    final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    final ClipData clip = ClipData.newPlainText(textInfo.GetLabel(), textInfo.GetText());
                    clipboard.setPrimaryClip(clip);

                } catch (Exception e) {
                    Log.d("ScrabbleActivity", "copy failed" + e.getMessage());
                }
            }
        };

        public boolean CopyToClipboard(String label, String text) {
            // Returns true as soon as the message is queued; a copy that fails later is only
            // logged by the handler.
            Message message = mHandler.obtainMessage(0, new ClipboardTextInfo(label, text));
            message.sendToTarget();
            return true;
        }



        private static final String ID = "application-id";
        private static final String KEY = "facebook-session";
        private static final String TOKEN = "access_token";
        private static final String EXPIRES = "expires_in";
        /**
         * Compared in SetScreenOrientation against the screen diagonal, measured in inches.
         */
        private static final int PORTRAIT_SIZE_EDGE = 7;

        public static String dcnMMAd = null;

        /**
         * Static and relies on mActivity, so it can only be called after onCreate; commit writes
         * the flag synchronously.
         */
        static void EnablePushNotification(boolean isEnabled) {
            final Context context = mActivity.getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences("PushNotification", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor =  prefs.edit();
            editor.putBoolean("Enabled", isEnabled).commit();
        }

        /**
         * Catching the exception stops a failed ad SDK setup from aborting onCreate, which calls
         * this method.
         */
        static public  void InitMMAds() {
            // MMSDK must be initialized before any other MMSDK code is used
            try {
                MMSDK.initialize(mActivity.getApplication());
            } catch (Exception e) {
                Log.d("ScrabbleActivity", "InitMMAds failed" + e.getMessage());
            }
        }

        private boolean mIsMusicActiveAtStart = false;

        private final ServiceConnection mAudioFocusConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast works only because the service runs in this process and returns its
                // local binder.
                mAudioFocusListenerService = ((OnAudioFocusChangeListenerService.AudioFocusListenerBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mAudioFocusListenerService = null;
            }
        };

        /**
         * Any focus state other than a full gain, including transient losses, sets the flag to
         * true; a full gain clears it.
         */
        private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener(){
            @Override
            public void onAudioFocusChange(int focusState) {

                mIsMusicActiveAtStart = (focusState != AudioManager.AUDIOFOCUS_GAIN);
            }
        };
    }
