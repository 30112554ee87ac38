/*
 * Plays an IMA video ad over a GL game view and reports its progress to native code. ShowIMAAd
 * builds a fresh player, loader and display container on the handler thread and requests the ad
 * tag. The loaded manager is initialised and then started on LOADED, and its events switch the
 * visibility of the GL view, the player view and an optional delayed skip button. View work is
 * posted through the launcher's handler, while every native callback is queued onto the GL view's
 * render thread. The playing, clicked and skippable flags are shared by the SDK callbacks, the
 * lifecycle methods and the skip-button timer.
 */
package com.ea.Advertisement;

import android.app.Activity;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.samples.demoapp.player.DemoPlayer;
import com.google.ads.interactivemedia.v3.samples.demoapp.player.TrackingVideoView;

import java.util.Timer;
import java.util.TimerTask;

public class GoogleIMAController implements
        AdErrorEvent.AdErrorListener,
        AdsLoader.AdsLoadedListener,
        AdEvent.AdEventListener,
        TrackingVideoView.CompleteCallback {
    private Activity mActivity = null;
    private final static String TAG = "GoogleIMA";
    /**
     * Parent layout that the ad player view and the skip button are added to and removed from.
     */
    private FrameLayout mVideoHolder;
    private boolean mContentStarted = false;
    GoogleIMATaskLauncher mGoogleIMATaskLauncher = null;
    /**
     * Game view that is hidden while an ad plays and shown again when it ends; its GL thread
     * receives every native callback.
     */
    GLSurfaceView mContentView = null;

    private AdsManager mAdsManager;
    private AdsLoader      mAdsLoader;
    private ImaSdkFactory  mSdkFactory;
    private ImaSdkSettings mSdkSettings;
    private AdDisplayContainer mAdsDisplayContainer;
    private DemoPlayer mVideoPlayer;

    private boolean mIsAdStarted = false;
    /**
     * True from the STARTED event until COMPLETED, SKIPPED, ALL_ADS_COMPLETED or HideIMAAd; it
     * gates pausing, resuming, the skip button and the back key.
     */
    private boolean mIsAdPlaying = false;
    /**
     * Set by the CLICKED event, so that onResume closes the ad instead of resuming it.
     */
    private boolean mAdWasClicked = false;

    private String mAdTagUrl = null;

    /**
     * Non-null only while the custom skip button is in mVideoHolder, and other methods use it as
     * the shown flag.
     */
    ImageView skipButton = null;
    /**
     * Taken from the loaded ad; when the SDK already offers skipping, the custom button is never
     * added.
     */
    boolean mVideoIsSkippable = false;
    /**
     * Delay in seconds before the custom skip button appears; -1 means no timer is scheduled.
     */
    int mTimeBeforeShowingSkipButtonInSeconds = -1;
    /**
     * The pending one-shot skip-button timer, or null; CreateSkipButtonTimer cancels the old one
     * first, so at most one is pending.
     */
    Timer mSkipButtonShowTimer = null;

    /**
     * The launcher is built here, so its Handler binds to the looper of the thread that calls this
     * constructor; InitJNI runs last, after all fields are set.
     */
    public  GoogleIMAController(FrameLayout i_FrameLayout, Activity i_Activity, GLSurfaceView i_ContentView) {
        mVideoHolder  = i_FrameLayout;
        mActivity     = i_Activity;
        mContentView  = i_ContentView;
        mGoogleIMATaskLauncher = new GoogleIMATaskLauncher(mContentView);
        InitJNI();
    }

    /**
     * Looks up a resource id by name in the activity's package; returns 0 when there is no
     * activity, when getIdentifier finds nothing, or when the lookup throws.
     */
    private int idForResource (String aResourceName, String aResourceType)
    {
        if (mActivity != null){
            try {
                return mActivity.getResources().getIdentifier(aResourceName, aResourceType, mActivity.getPackageName());
            } catch (Exception e) {
                Log.e(TAG, "Exception trying to getIdentifier: " + e.toString());
            }
        }

        return 0;
    }

    /**
     * Runs on every ShowIMAAd and replaces the player, loader and container. The factory must
     * exist before createAdsLoader, and the player before createAdsContainer, which hands the
     * player and its UI container to the SDK.
     */
    private void initUi() {
        mVideoPlayer = new DemoPlayer(mActivity);
        mVideoPlayer.setCompletionCallback(this);
        // Create an AdsLoader.
        mSdkFactory = ImaSdkFactory.getInstance();
        createAdsLoader();
        createAdsContainer();
    }

    private void createAdsLoader() {
        // Registering this object for both outcomes means that each requestAds is followed by
        // onAdsManagerLoaded or onAdError.
        mAdsLoader = mSdkFactory.createAdsLoader(mActivity, getImaSdkSettings());
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(this);
    }

    private void createAdsContainer() {
        mAdsDisplayContainer = mSdkFactory.createAdDisplayContainer();
        mAdsDisplayContainer.setPlayer(mVideoPlayer);
        mAdsDisplayContainer.setAdContainer(mVideoPlayer.getUiContainer());
    }

    /**
     * Creates the settings once and reuses them for every later loader.
     */
    private ImaSdkSettings getImaSdkSettings() {
        if (mSdkSettings == null){
            mSdkSettings = mSdkFactory.createImaSdkSettings();
        }
        return mSdkSettings;
    }

    private AdsRequest buildAdsRequest(String aAdTagUrl) {
        Log.e(TAG, "Requesting ads");

        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(aAdTagUrl);
        // Tying the request to the display container makes the SDK render the ad into
        // mVideoPlayer.
        request.setAdDisplayContainer(mAdsDisplayContainer);

        return request;
    }

    /**
     * Exceptions are swallowed, so adding the player again while it already has a parent, which
     * makes addView throw IllegalStateException, does no harm.
     */
    private void addVideoViewIsPossible(){
        try {
            mVideoHolder.addView(mVideoPlayer);
        } catch ( Exception ex) { }
    }

    /**
     * Exceptions are swallowed so this can be called whether or not the player is attached.
     */
    private void removeVideoViewIsPossible(){
        try {
            mVideoHolder.removeView(mVideoPlayer);
        } catch ( Exception ex) { }
    }

    private void requestAd(String aAdTagUrl) {
        mAdsLoader.requestAds(buildAdsRequest(aAdTagUrl));
    }

    /**
     * Stores the tag and the skip delay on the caller's thread, then builds the UI and sends the
     * request on the handler thread. The flow continues in onAdsManagerLoaded and then onAdEvent.
     */
    public void ShowIMAAd(String aAdTagUrl, int TimeBeforeShowingSkipButtonInSeconds){
        Log.e(TAG, "ShowIMAAd");
        mAdTagUrl = aAdTagUrl;
        mTimeBeforeShowingSkipButtonInSeconds = TimeBeforeShowingSkipButtonInSeconds;
        mGoogleIMATaskLauncher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initUi();
                requestAd(mAdTagUrl);
            }
        });
    }

    /**
     * Tears the ad down on the handler thread. It destroys the manager, detaches and hides the
     * player, shows the game view, clears the state flags, and removes the skip button and its
     * timer.
     */
    public void HideIMAAd(){
        Log.e(TAG, "HideIMAAd");
        mGoogleIMATaskLauncher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }

                removeVideoViewIsPossible();
                mVideoPlayer.setVisibility(View.INVISIBLE);
                mContentView.setVisibility(View.VISIBLE);
                mIsAdStarted = false;
                mIsAdPlaying = false;
                mAdWasClicked = false;
                // HideSkipButton posts another task, so the button goes away after this task
                // finishes.
                HideSkipButton();
            }
        });
    }

    /**
     * Returns true when the ad takes the back press. With the skip button shown it skips the ad;
     * otherwise it returns true while an ad plays and false when none does.
     */
    public boolean onBackPressed() {
        Log.e(TAG, "onBackPressed");
        if (skipButton != null){
            SkipIMAAd();
        } else {
            if(isActive()) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Closing the ad with the skip button, or with back while it shows, ends it for native code as
     * the SDK's own skip does.
     */
    private void SkipIMAAd(){
        mGoogleIMATaskLauncher.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnIMAAdDismissed();
            }
        });
        // The native dismissal is queued to the GL thread and the teardown is posted to the
        // handler thread, so the two run independently of each other.
        HideIMAAd();
    }

    public boolean isActive(){
        return mIsAdPlaying;
    }

    /**
     * Called from the timer thread, so the view work is posted. The button is added only when none
     * is shown, the SDK does not already allow skipping, and an ad is still playing at that
     * moment.
     */
    private void ShowSkipButton(){
        Log.e(TAG, "ShowSkipButton");

        mGoogleIMATaskLauncher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (skipButton == null && !mVideoIsSkippable && mIsAdPlaying){
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    skipButton = new ImageView(mActivity);
                    skipButton.setImageResource(idForResource("skip_button", "drawable"));
                    skipButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view){
                            SkipIMAAd();
                        }
                    });

                    skipButton.setBackgroundColor(Color.TRANSPARENT);
                    skipButton.setLayoutParams(params);
                    mVideoHolder.addView(skipButton, params);
                    // Places the button at the holder's left edge, 50 pixels from the top.
                    skipButton.setX(0);
                    skipButton.setY(50);
                } else if (mVideoIsSkippable) {
                    Log.e(TAG, "We're not showing skip button : the traffic is already marked as skippable");
                } else if (!mIsAdPlaying) {
                    Log.e(TAG, "We're not showing skip button : the video is not playing at the moment");
                } else if (skipButton != null) {
                    Log.e(TAG, "We're not showing skip button : it is already shown");
                }
            }
        });
    }

    /**
     * Removes the button if it is present, and in every case cancels any pending skip-button
     * timer.
     */
    private void HideSkipButton(){
        Log.e(TAG, "HideSkipButton");
        mGoogleIMATaskLauncher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (skipButton != null){
                    mVideoHolder.removeView(skipButton);
                    skipButton = null;
                }
                DestroySkipButtonTimer();
            }
        });
    }


    /**
     * Pauses a playing ad and cancels the skip timer. onResume restarts the timer with the full
     * delay: with a 5 second delay, pausing at 3 seconds and then resuming shows the button 5
     * seconds after the resume.
     */
    public void onPause() {
        Log.e(TAG, "onPause");
        mGoogleIMATaskLauncher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsAdPlaying){
                    mVideoPlayer.pauseAd();
                }
                DestroySkipButtonTimer();
            }
        });
    }

    public void onResume() {
        Log.e(TAG, "onResume");
        mGoogleIMATaskLauncher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After a click, returning to the app closes the ad instead of resuming it.
                // HideIMAAd posts its own task from inside this one.
                if (mAdWasClicked) {
                    HideIMAAd();
                } else if (mIsAdPlaying){
                    mVideoPlayer.resumeAd();
                    CreateSkipButtonTimer();
                }
            }
        });
    }

    /**
     * Shuts down only the native side; the ad views and the manager are left as they are.
     */
    public void onDestroy() {
        ShutdownJNI();
    }

    //----------------------------------------------------------------------------------------------
    //
    // Functionality
    //
    //----------------------------------------------------------------------------------------------
    private void CreateSkipButtonTimer(){
        // Cancelling first keeps a single timer pending when both STARTED and onResume schedule
        // one.
        DestroySkipButtonTimer();
        // -1 disables the button. Any other value is in seconds, so 5 becomes 5000 ms, and a
        // negative value other than -1 makes Timer.schedule throw IllegalArgumentException.
        if (mTimeBeforeShowingSkipButtonInSeconds != -1){

            // Timer runs its task on its own background thread, which is why ShowSkipButton posts
            // to the handler.
            mSkipButtonShowTimer = new Timer();

            TimerTask showSkipTimerTask = new TimerTask(){
                @Override
                public void run() {
                    Log.e(TAG, "ShowSkipButton by the timer");
                    ShowSkipButton();
                }
            };
            mSkipButtonShowTimer.schedule(showSkipTimerTask, mTimeBeforeShowingSkipButtonInSeconds*1000);
        }
    }

    /**
     * Cancels and drops the timer. A task that is already running is not interrupted, but
     * ShowSkipButton checks mIsAdPlaying again.
     */
    private void DestroySkipButtonTimer(){
        if (mSkipButtonShowTimer != null){
            mSkipButtonShowTimer.cancel();
            mSkipButtonShowTimer = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    //
    // Callbacks
    //
    //----------------------------------------------------------------------------------------------
    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // Errors from both the loader and the manager arrive here. Native code always receives
        // code 0, and then the ad is torn down.
        Log.e(TAG, "Error : " + adErrorEvent.getError().getMessage()+"\n");

        mGoogleIMATaskLauncher.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnIMAAdErrorReceived(0);
            }
        });
        HideIMAAd();
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        Log.e(TAG, "Ads loaded!");
        // Ads were successfully loaded, so get the AdsManager instance. AdsManager has
        // events for ad playback and errors.
        mAdsManager = adsManagerLoadedEvent.getAdsManager();

        // Attach event and error event listeners.
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);

        Log.e(TAG, "Calling init.");
        // init leads to the LOADED event in onAdEvent, where playback starts.
        mAdsManager.init();


    }

    @Override
    public void onComplete() {
        // The loader is told that content has ended only when the player reports content, not an
        // ad, as playing.
        if (mVideoPlayer.isContentPlaying()) {
            mAdsLoader.contentComplete();
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        Log.e(TAG, "Event:" + adEvent.getType());
        // Each event forwarded to native code is queued on the GL thread, so native handlers run
        // on the render thread in the order the events arrive.
        switch (adEvent.getType()) {
            case LOADED:
                // AdEventType.LOADED will be fired when ads are ready to be played.
                // AdsManager.start() begins ad playback.
                mVideoIsSkippable = adEvent.getAd().isSkippable();
                Log.e(TAG, "Calling start.");

                // The player is attached before start so the ad plays in a view on screen; an
                // extra add is ignored.
                addVideoViewIsPossible();
                mAdsManager.start();

                mGoogleIMATaskLauncher.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnIMAAdReceived();
                    }
                });

                break;
            case CONTENT_PAUSE_REQUESTED:
                // AdEventType.CONTENT_PAUSE_REQUESTED is fired immediately before a video
                // ad is played.
                if (mContentView != null) {
                    // Hides the game view for the length of the ad.
                    mContentView.setVisibility(View.INVISIBLE);
                }
                break;
            case CONTENT_RESUME_REQUESTED:
                // AdEventType.CONTENT_RESUME_REQUESTED is fired when the ad is completed
                // and you should start playing your content.
                if (mContentView != null) {
                    // The skip button is removed only when a game view exists, while the player
                    // view is removed in either case.
                    HideSkipButton();
                    mContentView.setVisibility(View.VISIBLE);
                }
                removeVideoViewIsPossible();
                break;
            case  STARTED:
                // The skip countdown starts from the moment playback starts.
                mIsAdStarted = true;
                mIsAdPlaying = true;
                mAdWasClicked = false;
                CreateSkipButtonTimer();
                mGoogleIMATaskLauncher.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnIMAAdStarted();
                    }
                });
                break;
            case COMPLETED:
                // Clears the playing state but leaves the manager alive; it is destroyed on
                // ALL_ADS_COMPLETED.
                mIsAdStarted = false;
                mIsAdPlaying = false;
                mAdWasClicked = false;
                mGoogleIMATaskLauncher.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnIMAAdCompletelySeen();
                    }
                });
                break;
            case SKIPPED:
                mIsAdStarted = false;
                mIsAdPlaying = false;
                mAdWasClicked = false;
                mGoogleIMATaskLauncher.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnIMAAdDismissed();
                    }
                });
                break;
            case ALL_ADS_COMPLETED:
                // This event and COMPLETED both call nativeOnIMAAdCompletelySeen, so a single ad
                // can report it twice.
                mIsAdStarted = false;
                mIsAdPlaying = false;
                mAdWasClicked = false;
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                mGoogleIMATaskLauncher.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnIMAAdCompletelySeen();
                    }
                });
                break;
            case FIRST_QUARTILE:
                mGoogleIMATaskLauncher.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnIMAAdFirstQuarterSeen();
                    }
                });
                break;
            case MIDPOINT:
                mGoogleIMATaskLauncher.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnIMAAdMidpointSeen();
                    }
                });
                break;
            case THIRD_QUARTILE:
                mGoogleIMATaskLauncher.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnIMAAdThirdQuarterSeen();
                    }
                });
                break;
            case CLICKED:
                // onResume reads this flag and closes the ad instead of resuming it.
                mAdWasClicked = true;
                mGoogleIMATaskLauncher.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnIMAAdClicked();
                    }
                });
                break;
            default:
                break;
        }
    }

    //----------------------------------------------------------------------------------------------
    //
    // Natives
    //
    //----------------------------------------------------------------------------------------------
    private native void InitJNI();
    /**
     * Pairs with InitJNI from the constructor and is called only from onDestroy.
     */
    private native void ShutdownJNI();

    /**
     * Sent after LOADED, once start has been called.
     */
    private native void nativeOnIMAAdReceived();
    private native void nativeOnIMAAdStarted();
    private native void nativeOnIMAAdCompletelySeen();
    private native void nativeOnIMAAdDismissed();
    /**
     * Every call in this class passes 0.
     */
    private native void nativeOnIMAAdErrorReceived(int errorCode);

    private native void nativeOnIMAAdFirstQuarterSeen();
    private native void nativeOnIMAAdMidpointSeen();
    private native void nativeOnIMAAdThirdQuarterSeen();
    private native void nativeOnIMAAdClicked();
}
