/*
 * Plays Google IMA video ads inside an activity supplied by UnityImaContainer and reports each
 * stage to a UnityImaListener. LoadAd builds the view tree on the UI thread and has
 * VideoPlayerController load the ad tag; ShowAd then starts playback, so LoadAd must come first. A
 * content pause request from IMA swaps the activity content to the video holder and starts the
 * skip-button timer, and a content resume request restores the content. Completion, errors and
 * DismissAd tear the views down through DeinitUI. The container's lifecycle callbacks pause,
 * resume or re-layout the ad and intercept the back key while an ad is up.
 */
package com.ea.unity.ima;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.samples.samplevideoplayer.SampleVideoPlayer;
import com.google.ads.interactivemedia.v3.samples.videoplayerapp.VideoPlayerController;

import java.util.Timer;
import java.util.TimerTask;

public class GoogleImaManager implements UnityImaLifeCycleListener, AdEvent.AdEventListener, AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener {

    private String mAdTagUrl;
    private UnityImaContainer mContainer;
    private UnityImaListener mListener;

    private RelativeLayout mAdUIContainer;
    private LinearLayout mVideoHolder;

    private SampleVideoPlayer mVideoPlayer;
    private VideoPlayerController mVideoPlayerController;

    private static final String TAG = "GoogleIMA";

    private boolean extendedLogging = false;

    private ImageView skipButton = null;
    /**
     * Stays true until a LOADED event reports otherwise; the custom skip button and its timer
     * apply only when this is false.
     */
    private boolean mVideoIsSkippable = true;
    /**
     * Seconds before the custom skip button appears; -1 means no timer is started.
     */
    private int mTimeBeforeShowingSkipButtonInSeconds = -1;

    private Timer mSkipButtonShowTimer = null;

    /**
     * Set on SKIPPED and cleared by DeinitUI; while it is true, ResumeAd and the back key leave
     * the ad alone.
     */
    private boolean skipped = false;
    
    /**
     * Registers with the container at once, so lifecycle callbacks can arrive before any ad is
     * loaded; each handler null-checks the fields it touches.
     */
    public GoogleImaManager(UnityImaContainer container, UnityImaListener listener) {
        mListener = listener;
        mContainer = container;
        mContainer.AddLifeCycleListener(this);
    }
    
    /**
     * Builds mVideoHolder (black, hidden), which holds mAdUIContainer; that container stacks the
     * full-size player under the skip button. It then creates a controller that reports errors and
     * loaded ads back to this object. This touches views, so it must run on the UI thread, as
     * LoadAd does.
     */
    private void initUI() {
        FrameLayout.LayoutParams propLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        mVideoHolder =  new LinearLayout(mContainer.getActivity());
        
        mVideoHolder.setBackgroundColor(Color.BLACK);
        mVideoHolder.setLayoutParams(propLayoutParams);
        mVideoHolder.setVisibility(View.GONE);

        skipButton = new ImageView(mContainer.getActivity());
        // The skip image is looked up at run time by the drawable name skip_button, so the app
        // package has to include a drawable with that name.
        skipButton.setImageResource(mContainer.getActivity().getResources().getIdentifier("skip_button", "drawable", mContainer.getActivity().getPackageName()));
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DismissAd();
            }

        });
        skipButton.setBackgroundColor(Color.BLACK);
        skipButton.setVisibility(View.GONE);

        mVideoHolder.setVisibility(View.GONE);

        mVideoPlayer = new SampleVideoPlayer(mContainer.getActivity());

        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mVideoPlayer.setLayoutParams(videoLayoutParams);

        FrameLayout.LayoutParams btnLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mAdUIContainer = new RelativeLayout(mContainer.getActivity());
        mAdUIContainer.setLayoutParams(btnLayoutParams);

        mAdUIContainer.addView(mVideoPlayer, videoLayoutParams);

        mVideoHolder.addView(mAdUIContainer, btnLayoutParams);

       RelativeLayout.LayoutParams outerLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        outerLayoutParams.addRule(RelativeLayout.ALIGN_LEFT);
        outerLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
        skipButton.setLayoutParams(outerLayoutParams);
        
        mAdUIContainer.addView(skipButton,  outerLayoutParams);
        // Raises the button above the player added earlier; STARTED raises it again once playback
        // begins.
        skipButton.bringToFront();
        
        mVideoPlayerController = new VideoPlayerController(mContainer.getActivity(), mVideoPlayer, mAdUIContainer, this, this);
        mVideoPlayerController.mOutsideEventListener = this;
    }
    
    /**
     * Shows the holder and starts the skip-button timer; errors are swallowed so a view problem
     * can't break the IMA callback.
     */
    private void addVideoViewIsPossible() {
        try {
            if (mVideoHolder != null)
                mVideoHolder.setVisibility(View.VISIBLE);
            
            CreateSkipButtonTimer();
        }
        catch (Exception e) { }
    }
    
    private void removeVideoViewIsPossible() {
        try {
            if (mVideoHolder != null)
                mVideoHolder.setVisibility(View.GONE);
        }
        catch (Exception e) {}
    }
    
    /**
     * Does nothing unless a controller exists, is active and the ad was not skipped; otherwise it
     * posts a null content override to the container on the UI thread.
     */
    public void ResumeAd(){
        if(mVideoPlayerController == null || !mVideoPlayerController.isActive() || skipped)
            return;

        mContainer.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContainer.OverrideContentView(null);
            }
        });
    }

    /**
     * Each call rebuilds all views and the controller through initUI before loading the tag,
     * replacing whatever an earlier call made.
     */
    public void LoadAd(String url){
        mAdTagUrl = url;

        mContainer.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initUI();

                mVideoPlayerController.load(mAdTagUrl);

                printExtendedLog("Load Ad called with unitId: " + mAdTagUrl);
            }
        });
    }

    public void ShowAd(int timeBeforeShowingSkipButtonInSeconds) {
        // Stored before playback so that CreateSkipButtonTimer reads this value when it runs
        // later, on the content pause request.
        mTimeBeforeShowingSkipButtonInSeconds = timeBeforeShowingSkipButtonInSeconds;
        printExtendedLog("Show ad called from Unity with skip timeout: " + timeBeforeShowingSkipButtonInSeconds);

        mContainer.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null controller (no LoadAd yet, or torn down by DeinitUI) and a false return
                // from play both reach the listener as an error.
                if(mVideoPlayerController == null || !mVideoPlayerController.play()){
                    printExtendedLog("ShowAd called, but mVideoPlayerController is null.");
                    mListener.OnImaError("Video player is not initialized.");
                }
            }
        });
    }

    public void DismissAd()
    {
        // Hides the holder first, then stops playback and tears the UI down; exceptions from
        // either step are logged so HideSkipButton still runs.
        mContainer.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeVideoViewIsPossible();

                try {
                    if (mVideoPlayerController != null)
                        mVideoPlayerController.stop();

                    DeinitUI();
                } catch (Exception e) {
                    Log.e(TAG, "HideIMAAd exception: " + e.getMessage());
                }
                HideSkipButton();
            }
        });
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        printExtendedLog("Ad loaded.");
        mListener.OnImaAdLoaded();
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        switch (adEvent.getType()) {
            case LOADED:
                Ad ad = adEvent.getAd();
                    // An event without an ad counts as not skippable, so the custom skip timer can
                    // apply.
                    mVideoIsSkippable = ad == null ? false : ad.isSkippable();
                break;
            case CONTENT_PAUSE_REQUESTED:
                mListener.OnImaContentPauseRequested();

                // The listener hears of the pause before the view swap, which is posted to the UI
                // thread because it changes the activity's content.
                mContainer.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mContainer.OverrideContentView(mVideoHolder);
                        addVideoViewIsPossible();
                    }
                });
                break;
            case CONTENT_RESUME_REQUESTED:
                mContainer.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeVideoViewIsPossible();
                        mContainer.RevertContentView();

                        mListener.OnImaContentResumeRequested();
                    }
                });
                break;
            case STARTED:
                if (skipButton != null) skipButton.bringToFront();
                mListener.OnImaStarted();
                break;

            case SKIPPED:
                skipped = true;
                mListener.OnImaSkipped();
                break;

            case COMPLETED:
                mListener.OnImaCompleted();
                break;

            // Tears the views down once the whole ad break ends, so a later ad needs a new LoadAd.
            case ALL_ADS_COMPLETED:
                mListener.OnImaAllAdsCompleted();
                DeinitUI();
                break;

            case FIRST_QUARTILE:
                mListener.OnImaFirstQuartile();
                break;

            case MIDPOINT:
                mListener.OnImaMidPoint();
                break;

            case THIRD_QUARTILE:
                mListener.OnImaThirdQuartile();
                break;

            case PAUSED:
                mListener.OnImaPaused();
                break;

            case RESUMED:
                mListener.OnImaResumed();
                break;

            case CLICKED:
                mListener.OnImaClicked();
                break;

            default:
                break;
        }
    }

    /**
     * Cancels the timer first so a pending task can't show a button after teardown. It then
     * empties both containers and drops every view and the controller. Afterwards ShowAd reports
     * an error and the lifecycle handlers do nothing until LoadAd runs again.
     */
    private void DeinitUI(){
        printExtendedLog("Instance destroyed.");
        DestroySkipButtonTimer();

        if(mAdUIContainer != null)
            mAdUIContainer.removeAllViews();

        if(mVideoHolder != null)
            mVideoHolder.removeAllViews();

        mVideoPlayer = null;
        mVideoPlayerController = null;

        skipped = false;
        mAdUIContainer = null;
        mVideoHolder = null;
        skipButton = null;
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {

        printExtendedLog("Error: " + adErrorEvent.getError().toString());
        
        // An empty VAST response is logged as no fill but is otherwise handled like any other
        // error.
        if (adErrorEvent.getError().getErrorCode() == AdError.AdErrorCode.VAST_EMPTY_RESPONSE){
            Log.v("Scrabble", "Scrabble Ads: ima - NoFill");
        }

        // The UI is torn down before the listener hears of the error, so a listener that calls
        // LoadAd again starts from cleared fields.
        DeinitUI();
        mListener.OnImaError(adErrorEvent.getError().toString());
    }

    @Override
    public void OnPause() {
        try {
            if (mVideoPlayerController != null) {
                printExtendedLog("We are playing. So pause playback.");
                mVideoPlayerController.pause();
            }
        } catch (Exception e) {
            Log.e(TAG, "onPause exception: "+e.getMessage());
        }
    }

    @Override
    public void OnResume() {
        try {
            if (mVideoPlayerController != null) {
                printExtendedLog("We were playing. So resume playback.");
                mVideoPlayerController.resume();
            }
        } catch (Exception e) {
            Log.e(TAG, "onResume exception: "+e.getMessage());
        }
    }

    @Override
    public void OnOrientationChanged() {
        if (mVideoHolder != null)
            mVideoHolder.requestLayout();
    }

    private void ShowSkipButton() {
        // Only non-skippable ads get the custom button. The timer calls this on its own thread, so
        // the view change is posted to the UI thread.
        if (!mVideoIsSkippable) {
            mContainer.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (skipButton != null)
                            skipButton.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Log.e(TAG, "ShowSkipButton exception: " + e.getMessage());
                    }
                }
            });
        }
    }

    private void HideSkipButton() {
        if (skipButton != null)
            skipButton.setVisibility(View.GONE);
    }

    private void CreateSkipButtonTimer(){
        // Cancels any earlier timer so that at most one is pending.
        DestroySkipButtonTimer();

        // No timer is started for skippable ads or a -1 timeout; otherwise a 5-second timeout, for
        // example, schedules the task after 5 * 1000 = 5000 ms.
        if(!mVideoIsSkippable && mTimeBeforeShowingSkipButtonInSeconds != -1) {
            mSkipButtonShowTimer = new Timer();

            TimerTask showSkipTimerTask = new TimerTask(){
                @Override
                public void run() {
                    printExtendedLog("Skip button shown by timer.");
                    ShowSkipButton();
                }
            };

            mSkipButtonShowTimer.schedule(showSkipTimerTask, mTimeBeforeShowingSkipButtonInSeconds * 1000);
        }
    }

    private void DestroySkipButtonTimer(){
        if(mSkipButtonShowTimer != null){
            mSkipButtonShowTimer.cancel();
            mSkipButtonShowTimer = null;
        }
    }

    /**
     * Sends the user to the home screen with a new-task home intent instead of closing the ad;
     * failures are ignored.
     */
    public void pauseApp(){
        try{
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContainer.getActivity().startActivity(intent);
        } catch(Exception e) { }
    }

    @Override
    public boolean OnBackKeyPressed() {


        // A visible skip button makes the back key dismiss the ad, while an active, unskipped ad
        // sends the app to the background instead. Both cases return true, and any other state
        // returns false.
        if (skipButton != null && skipButton.getVisibility() == View.VISIBLE){
            printExtendedLog("Skip button is visible. So skip ad by back button.");
            DismissAd();
            return true;
        }else if(mVideoPlayerController != null && mVideoPlayerController.isActive() && !skipped){
            printExtendedLog("Ignore back button.");
            pauseApp();
            return true;
        }
        return false;
    }

    /**
     * Turns on the debug messages that printExtendedLog writes under the ScrabbleIMA tag.
     */
    public void SwitchExtendedLogging(boolean value){
        extendedLogging = value;
    }

    public void printExtendedLog(String msg) {
        if (extendedLogging) {
            Log.d("ScrabbleIMA", msg);
        }
    }
    

}
