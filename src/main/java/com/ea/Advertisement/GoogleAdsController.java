/*
 * Connects a native game layer to Google Play services publisher banners and interstitials and to
 * InMobi native ads, all placed in one FrameLayout. Native code calls the public methods, which
 * record state and queue view work through GoogleAdsTaskLauncher.runOnUiThread. SDK listener
 * callbacks report back through the native methods, always posted with runOnGLThread.
 * InitializeBannerAd must come before SetAdsIdentifiers for its orientation to apply, and only
 * SetAdsIdentifiers creates the banner and regular interstitial. The activity's onPause and
 * onResume drive mInPause, which turns many calls and every ad-loaded callback into no-ops, while
 * mInterstitialState tracks whether an interstitial has taken over.
 */
package com.ea.Advertisement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMNative;
import com.inmobi.monetization.IMNativeListener;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GoogleAdsController {

	/**
	 * Set by each constructor call; the ad listeners receive it as their controller, so native
	 * callbacks go to the most recently built controller.
	 */
	public static GoogleAdsController sInstance = null;
	public Activity mActivity = null;
	public FrameLayout mFrameLayout = null;
	public GLSurfaceView mGlView;
	GoogleAdsTaskLauncher mGoogleAdsTaskLauncher;
	private static final String TAG = "GoogleAdsController";
	private static final String InMobiNativeTag = "InMobiNative";

	public PublisherAdView mGoogleAdsBannerView = null;
	public PublisherInterstitialAd mGoogleAdsInterstitialView = null;
	public PublisherInterstitialAd mGoogleAdsInterstitialOnDemandView = null;
	/**
	 * Set true on the first successful banner load and never cleared, even when the banner is
	 * recreated or shut down; ShowBanner does nothing until it is true.
	 */
	boolean bannerWasEverLoaded = false;

	boolean bannerModeLandscape = false;
	boolean mIsBannerVisible = false;
	boolean mInPause = false;
	boolean isCoppaFilterEnabled = false;
	/**
	 * These codes are the adType argument of the native callbacks; an on-demand failure is still
	 * reported as AD_TYPE_INTERSTIIAL.
	 */
	final int AD_TYPE_BANNER = 0;
	final int AD_TYPE_INTERSTIIAL = 1;
	final int AD_TYPE_INTERSTIIAL_ONDEMAND = 2;

	/**
	 * Defaults kept until SetAdsIdentifiers supplies non-empty replacements.
	 */
	String mLandscapeBannerUnitID = "/220/ScrabbleMobile_Phone_Banner/Menu";
	String mPortraitBannerUnitID = "/220/ScrabbleMobile_Phone_Banner/Menu";
	String mInterstitialUnitID = "/220/ScrabbleMobile_Phone_Interstitial";

	INTERSTITIAL_STATE mInterstitialState = INTERSTITIAL_STATE.HIDDEN;
	/**
	 * Turns true only when the 50 ms check in ShowBanner has sent a nonzero banner height to
	 * native, and is never reset.
	 */
	boolean adBannerAdLoadedEventWasSentAfterFirstShowing = false;
	/**
	 * Holds only the latest timer made by ShowBanner, which is the one onDestroy cancels.
	 */
	Timer mTimerForDelayedCallBannerLoadedEvent = null;
	
	/**
	 * InMobi native ads keyed by unit ID, filled and cleared only inside UI-thread tasks.
	 */
	private HashMap<String,IMNative> mNativeAdMap = new HashMap<String,IMNative>();

	

	// INTERSTITIAL MANAGEMENT
	enum INTERSTITIAL_STATE{
		/**
		 * No interstitial is up.
		 */
		HIDDEN,
		/**
		 * show() was called and the activity has not been paused since.
		 */
		SHOWING_IN_THE_SAME_ACTIVITY,
		/**
		 * The activity was paused while an interstitial was showing; onResume turns this back into
		 * HIDDEN.
		 */
		SHOWING_IN_OTHER_ACTIVITY,
		/**
		 * The user left the app from an interstitial after the activity was paused; only
		 * onAdClosed clears this.
		 */
		CLICKED,
	}
	/**
	 * Filled by calculateWidthAndHeight before each banner creation; the width sizes the portrait
	 * banner, and the height is only logged.
	 */
	private int mScreenWidth;
	private int mScreenHeight;

	/**
	 * One listener per ad object, fixed to one ad type; each SDK event is forwarded to native on
	 * the GL thread, while state changes happen on the callback's own thread.
	 */
	public class GoogleAdListener extends AdListener {
		private int  mAdType = -1;
		private GoogleAdsController mAdController = null;
		public GoogleAdListener(GoogleAdsController adController, int adType){
			mAdType = adType;
			mAdController = adController;
		}

		@Override
		public void onAdClosed() {
			Log.e(TAG, "onAdClosed");
			mGoogleAdsTaskLauncher.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					mAdController.nativeOnAdClosed(mAdType);
				}
			});		
			// Banner closes leave the interstitial state alone. SHOWING_IN_OTHER_ACTIVITY is left
			// for onResume to clear, so pause, close, resume ends HIDDEN; the other states go
			// straight to HIDDEN.
			if (mAdType == AD_TYPE_INTERSTIIAL  || mAdType == AD_TYPE_INTERSTIIAL_ONDEMAND){
				if (mInterstitialState != INTERSTITIAL_STATE.SHOWING_IN_OTHER_ACTIVITY)
					mInterstitialState = INTERSTITIAL_STATE.HIDDEN;				
			}
		}

		@Override
		public void onAdFailedToLoad(final int error) {
			Log.e(TAG, "onAdFailedToLoad error=" +error+ " mAdType = "+ (mAdType == AD_TYPE_BANNER ? "banner" : "interstitial"));
			mGoogleAdsTaskLauncher.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					// Only banner load failures reach native here. Interstitial failures are
					// reported only through CallbackInterstitialFailedToBeShown when a show is
					// attempted, as an on-demand load is.
					if (mAdType == AD_TYPE_BANNER){
						mAdController.nativeOnAdFailedToLoad(mAdType, error);
					}
				}
			});
			// An on-demand load has no other route to native on failure, so it is reported as a
			// failed show with error code 0 rather than the SDK error.
			if (mAdType == AD_TYPE_INTERSTIIAL_ONDEMAND){
				CallbackInterstitialFailedToBeShown();
			}
		}

		@Override
		public void onAdLoaded() {
			// While paused nothing is forwarded, and an on-demand interstitial that finishes
			// loading is not shown, so that request gets neither a loaded nor a failed report.
			if (mInPause) return; // Skip loading ads if we are on pause

			Log.e(TAG, "onAdLoaded mAdType = "+ (mAdType == AD_TYPE_BANNER ? "banner" : "interstitial"));

			mGoogleAdsTaskLauncher.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// Banner view dimensions are reported for every ad type, interstitials
					// included, and are 0 when there is no banner.
					// The UI thread may shut the banner down meanwhile, so the view is read once.
					PublisherAdView bannerView = mAdController.mGoogleAdsBannerView;
					int height = 0;
					if (bannerView != null)
						height = bannerView.getHeight(); 
					int width = 0;
					if (bannerView != null)
						width = bannerView.getWidth(); 

					mAdController.nativeOnAdLoaded(mAdType, height, width);					
				}

			});

			mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mAdType == AD_TYPE_BANNER){
						Log.e(TAG, "onAdLoaded size " + mAdController.mGoogleAdsBannerView.getWidth() +"  " + mAdController.mGoogleAdsBannerView.getHeight());
						Log.e(TAG, "banner Mediation network:"+mAdController.mGoogleAdsBannerView.getMediationAdapterClassName());
						bannerWasEverLoaded = true;
						// Only redraws a banner that ShowBanner already made visible; a load that
						// finishes while it is hidden leaves it GONE.
						if (IsBannerVisible()){
							Log.e(TAG, "refreshing banner");
							mGoogleAdsBannerView.setVisibility(View.VISIBLE);
							mGoogleAdsBannerView.bringToFront();
							mFrameLayout.invalidate();
							mFrameLayout.requestLayout();
						}
					}
					else if(mAdType == AD_TYPE_INTERSTIIAL){
						if (mGoogleAdsInterstitialView != null){
							Log.e(TAG, "interstitial Mediation network:"+mGoogleAdsInterstitialView.getMediationAdapterClassName());
						}
					}
					else if (mAdType == AD_TYPE_INTERSTIIAL_ONDEMAND){								
						if (mGoogleAdsInterstitialOnDemandView != null){
							// The on-demand ad is shown as soon as it loads, which is how
							// ShowInterstitialAdOnDemand completes; the state change makes onPause
							// treat the launch as an interstitial taking over.
							if (mGoogleAdsInterstitialOnDemandView.isLoaded()){
								Log.e(TAG, "house interstitial Mediation network:"+mGoogleAdsInterstitialOnDemandView.getMediationAdapterClassName());
								mInterstitialState = INTERSTITIAL_STATE.SHOWING_IN_THE_SAME_ACTIVITY;
								mGoogleAdsInterstitialOnDemandView.show();
							}
							else{
								CallbackInterstitialFailedToBeShown();
							}								
						}
					}
				}
			});			
		}

		@Override
		public void onAdOpened() {
			Log.e(TAG, "onAdOpened");
			mGoogleAdsTaskLauncher.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					mAdController.nativeOnAdOpened(mAdType);					
				}
			});
		}

		@Override
		public void onAdLeftApplication() {
			Log.e(TAG, "onAdLeftApplication");
			mGoogleAdsTaskLauncher.runOnGLThread(new Runnable() {

				@Override
				public void run() {					
					mAdController.nativeOnAdLeftApplication(mAdType);	
				}
			});
			// Only a click-out after the activity was paused marks CLICKED, which onResume leaves
			// in place, so IsInterstitialActive stays true until onAdClosed.
			if (mInterstitialState == INTERSTITIAL_STATE.SHOWING_IN_OTHER_ACTIVITY)
				mInterstitialState = INTERSTITIAL_STATE.CLICKED;
		}
	}

	/**
	 * Builds the task launcher around the GL view, publishes sInstance and then calls InitJNI, so
	 * it must come before any other call on this controller.
	 */
	public GoogleAdsController(Activity activity, FrameLayout frameLayout, GLSurfaceView glView ) {
		super();
		mActivity = activity;
		mFrameLayout = frameLayout;
		mGlView = glView;
		sInstance = this;
		mGoogleAdsTaskLauncher = new GoogleAdsTaskLauncher(mGlView);

		GoogleAdsController.this.InitJNI();

	}

	/**
	 * Walks the view tree depth-first and pauses every WebView found, such as those inside ad
	 * views. onPause, pauseTimers and stopLoading are looked up by reflection; a failure is logged
	 * and the walk goes on. WebView timers are process-wide, so pausing them also stops JavaScript
	 * timers in other WebViews.
	 */
	void pauseWebView(ViewGroup v){
		for(int i = 0; i < v.getChildCount(); i++){
			View child = v.getChildAt(i);

			if (child instanceof WebView) {
				try {
					WebView.class.getMethod("onPause").invoke(child);
					WebView.class.getMethod("pauseTimers").invoke(child);		
					WebView.class.getMethod("stopLoading").invoke(child);		
				} catch (Exception e) {
					Log.e(TAG, "pauseWebView didn't work");
					e.printStackTrace();
				}
				((WebView)child).pauseTimers();
			}
			else if (child instanceof ViewGroup){
				pauseWebView((ViewGroup)child);
			}   
		}
	}

	/**
	 * Mirrors pauseWebView over the same tree, resuming each WebView and the process-wide WebView
	 * timers.
	 */
	void resumeWebView(ViewGroup v){
		for(int i = 0; i < v.getChildCount(); i++){
			View child = v.getChildAt(i);

			if (child instanceof WebView) {
				try {
					WebView.class.getMethod("onResume").invoke(child);
					WebView.class.getMethod("resumeTimers").invoke(child);	
				} catch (Exception e) {
					Log.e(TAG, "resumeWebView didn't work");
					e.printStackTrace();
				}
				((WebView)child).resumeTimers();
			}
			else if (child instanceof ViewGroup){
				resumeWebView((ViewGroup)child);
			}   
		}
	}

	/**
	 * Web views are resumed only when no interstitial is active. The state reset comes after that
	 * check, so returning from an interstitial that paused the activity resumes nothing here,
	 * matching onPause, which did not pause them either.
	 */
	public void onResume() {
		Log.e(TAG, "onResume()");
		mInPause = false;
		if (mGoogleAdsBannerView != null){
			mGoogleAdsBannerView.resume();
		}
		if (!IsInterstitialActive()){
			resumeWebView(mFrameLayout);
		}
		if (mInterstitialState == INTERSTITIAL_STATE.SHOWING_IN_OTHER_ACTIVITY)
			mInterstitialState = INTERSTITIAL_STATE.HIDDEN;
	}

	public void onPause() {
		Log.e(TAG, "onPause()");
		mInPause = true;
		if (mGoogleAdsBannerView != null)
			mGoogleAdsBannerView.pause();
		// Runs before the active check. Either state is non-HIDDEN, so web views are left running
		// while an interstitial is up; recording the pause lets onResume and onAdClosed tell the
		// two cases apart.
		if (mInterstitialState == INTERSTITIAL_STATE.SHOWING_IN_THE_SAME_ACTIVITY)
			mInterstitialState = INTERSTITIAL_STATE.SHOWING_IN_OTHER_ACTIVITY;
		if (!IsInterstitialActive()){
			pauseWebView(mFrameLayout);
		}
	}

	/**
	 * Cancels the latest ShowBanner timer and destroys the banner on the calling thread, while the
	 * InMobi cleanup is queued to the UI thread.
	 */
	public void onDestroy() {
		if (mTimerForDelayedCallBannerLoadedEvent != null)
			mTimerForDelayedCallBannerLoadedEvent.cancel();
		if (mGoogleAdsBannerView != null)
			mGoogleAdsBannerView.destroy();
		ShutdownInMobiNativeAd();
	}

	/**
	 * The IDs are nested: portrait counts only with a landscape ID, and interstitial only with
	 * both. For example, ("i", "L", "") stores L but creates nothing, while ("i", "L", "P") stores
	 * all three and queues banner, then interstitial creation. The whole call is ignored while
	 * paused.
	 */
	public void SetAdsIdentifiers(String interstitialUnitID, String landscapeBannerUnitID, String portraitBannerUnitID){
		if (mInPause) return; // Skip the call if we are on pause

		Log.e(TAG, "SetAdsIdentifiers....");
		Log.e(TAG, "interstitialUnitID = "+interstitialUnitID+"\n"+
				"landscapeBannerUnitID = "+landscapeBannerUnitID+"\n"+
				"portraitBannerUnitID = "+portraitBannerUnitID);

		if (landscapeBannerUnitID != null && landscapeBannerUnitID.equals("") == false){
			mLandscapeBannerUnitID	= landscapeBannerUnitID;
			if (portraitBannerUnitID != null && portraitBannerUnitID.equals("") == false){
				mPortraitBannerUnitID = portraitBannerUnitID;
				InitializeBannerInternal();
				if (interstitialUnitID != null && interstitialUnitID.equals("") == false){
					mInterstitialUnitID  = interstitialUnitID;
					InitializaInterstitialAdInternal();
				}
			}
		}
	}

	/**
	 * Only records the orientation for the next InitializeBannerInternal and creates nothing.
	 */
	public void InitializeBannerAd(final boolean isLandscape) {
		Log.e(TAG, "InitializeBannerAd....");
		bannerModeLandscape = isLandscape;
	}

	/**
	 * Any existing banner is removed and destroyed first, so at most one banner view sits in the
	 * layout. The new one starts GONE and loads at once with the current COPPA flag; ShowBanner
	 * reveals it after a load succeeds.
	 */
	private void InitializeBannerInternal()
	{
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (mGoogleAdsBannerView != null){
					mFrameLayout.removeView(mGoogleAdsBannerView);
					mGoogleAdsBannerView.destroy();
					mGoogleAdsBannerView = null;
				}

				mGoogleAdsBannerView = new PublisherAdView(mActivity);
				mGoogleAdsBannerView.setAdListener(new GoogleAdListener(sInstance,AD_TYPE_BANNER));
				FrameLayout.LayoutParams layoutParams;
				// Must run before the portrait branch reads mScreenWidth.
				calculateWidthAndHeight();
				if (bannerModeLandscape){
					mGoogleAdsBannerView.setAdUnitId(mLandscapeBannerUnitID);
					DisplayMetrics displayMetrics = new DisplayMetrics();
					mActivity.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
					float xdpi = displayMetrics.xdpi;
					float ydpi = displayMetrics.ydpi;
					// Scales a 320 by 50 box by physical dots per inch over 160 on each axis: with
					// xdpi 320 and ydpi 240 this gives 640 by 75 pixels, truncated to int.
					float density = xdpi / 160.0f;
					float vdensity = ydpi / 160.0f;
					float width = 320;
					float height = 50;
					width *= density;
					height *= vdensity;
					layoutParams = new FrameLayout.LayoutParams((int)width,(int)height);
					layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
				}
				else{
					mGoogleAdsBannerView.setAdUnitId(mPortraitBannerUnitID);
					// Portrait spans the full screen width with a content height, centred at the
					// bottom, while landscape sits bottom-left.
					layoutParams = new FrameLayout.LayoutParams(mScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;					
				}
				mFrameLayout.addView(mGoogleAdsBannerView, layoutParams);
				// Both orientations request the standard banner size; only the frame around it
				// differs.
				AdSize adSize = AdSize.BANNER;
				mGoogleAdsBannerView.setAdSizes(adSize);
				mGoogleAdsBannerView.setVisibility(View.GONE);
				if(!bannerModeLandscape)
					mGoogleAdsBannerView.setBackgroundColor(android.graphics.Color.BLACK);

				PublisherAdRequest request = new PublisherAdRequest.Builder()
				.tagForChildDirectedTreatment(isCoppaFilterEnabled)
				.build();
				mGoogleAdsBannerView.loadAd(request);
			}

		});


	}
	/**
	 * Reads the default display size in pixels, using Display.getSize from API 13 on and the older
	 * getWidth and getHeight before that.
	 */
	@SuppressLint("NewApi")
	private void calculateWidthAndHeight() {
		Point size = new Point();
		WindowManager w = mActivity.getWindowManager();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			w.getDefaultDisplay().getSize(size);

			mScreenWidth = size.x;
			mScreenHeight = size.y;
			Log.e(TAG,	"calculateWidthAndHeight1 ... mScreenHeight="
					+ mScreenHeight);
		} else {
			Display d = w.getDefaultDisplay();
			mScreenWidth = d.getWidth();
			mScreenHeight = d.getHeight();
			Log.e(TAG, "calculateWidthAndHeight2 ... mScreenHeight="
					+ mScreenHeight);
		}
	}
	/**
	 * Removes and destroys the banner on the UI thread; only a later SetAdsIdentifiers builds a
	 * new one.
	 */
	public void ShutdownBannerAd() {
		Log.e(TAG, "ShutdownBannerAd....");
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mGoogleAdsBannerView != null){
					mFrameLayout.removeView(mGoogleAdsBannerView);
					mGoogleAdsBannerView.destroy();
					mGoogleAdsBannerView = null;
				}
			}
		});
	}

	public void ShowBanner(boolean isCoppaFilterEnabled) {
		if (mInPause) return; // Skip bannner displaying if we are on pause

		Log.e(TAG, "ShowBanner()");
		// Stored for every later request, interstitials included, not only for this banner.
		this.isCoppaFilterEnabled = isCoppaFilterEnabled;
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The banner stays GONE until one load has succeeded. Before that, or after
				// ShutdownBannerAd, this does nothing and mIsBannerVisible stays false.
				if (bannerWasEverLoaded && mGoogleAdsBannerView != null){
					if (IsBannerVisible() == false ){
						mGoogleAdsBannerView.setVisibility(View.VISIBLE);
						mGoogleAdsBannerView.bringToFront();
						mFrameLayout.invalidate();
						mFrameLayout.requestLayout();
						mIsBannerVisible = true;
						// Until the first size report has gone to native, each time the banner is
						// made visible the web views in the frame are resumed as well.
						if (adBannerAdLoadedEventWasSentAfterFirstShowing == false){
							resumeWebView(mFrameLayout);
						}
					}
				}
			}
		});
		// On the first visible show, the banner size is reported to native 50 ms later on the GL
		// thread, once the view has a height. While the height is still 0, or there is no banner
		// then, the flag stays false, and the next ShowBanner call schedules another attempt.
		// Each attempt creates a new Timer, which ends once its task has run. The banner may not
		// exist yet here, while SetAdsIdentifiers' creation task is still queued.
		if (adBannerAdLoadedEventWasSentAfterFirstShowing == false){
			if (mGoogleAdsBannerView != null)
				Log.e(TAG, "onAdLoaded size schedulling " + mGoogleAdsBannerView.getWidth() +"  " + mGoogleAdsBannerView.getHeight());
			final Timer timer = new Timer();
			mTimerForDelayedCallBannerLoadedEvent = timer;
			mTimerForDelayedCallBannerLoadedEvent.schedule(new TimerTask() {
				@Override
				public void run() {
					// Cancelling its own timer ends the timer thread after this single run.
					timer.cancel();
					mGoogleAdsTaskLauncher.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							// The banner may not exist yet, or ShutdownBannerAd may have dropped it.
							PublisherAdView bannerView = mGoogleAdsBannerView;
							if (bannerView == null) return;
							Log.e(TAG, "onAdLoaded size after 0.05 sec" + bannerView.getWidth() +"  " + bannerView.getHeight());
							if ( bannerView.getHeight() > 0 ){
								adBannerAdLoadedEventWasSentAfterFirstShowing = true;
								nativeOnAdLoaded(AD_TYPE_BANNER, bannerView.getHeight(), bannerView.getWidth());
							}
						}
					});
					PublisherAdView bannerView = mGoogleAdsBannerView;
					if (bannerView != null)
						Log.e(TAG, "onAdLoaded size after 0.05 sec" + bannerView.getWidth() +"  " + bannerView.getHeight());
				}
			}, 50);
		}
	}

	/**
	 * Reloads the banner and the regular interstitial with the stored COPPA flag and leaves the
	 * on-demand interstitial alone; each load ends in onAdLoaded or onAdFailedToLoad for its type.
	 */
	public void RequestNewAds() {
		if (mInPause) return; // Skip loading ads if we are on pause

		Log.e(TAG, "RequestNewAds()");
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mGoogleAdsBannerView != null){			

					PublisherAdRequest bannerAdRequest = new PublisherAdRequest.Builder()
					.tagForChildDirectedTreatment(isCoppaFilterEnabled)
					.build();
					mGoogleAdsBannerView.loadAd(bannerAdRequest);
				}

				if (mGoogleAdsInterstitialView != null){
					PublisherAdRequest interstitialAdRequest = new PublisherAdRequest.Builder()
					.tagForChildDirectedTreatment(isCoppaFilterEnabled)
					.build();
					mGoogleAdsInterstitialView.loadAd(interstitialAdRequest);
				}
			}
		});
	}

	/**
	 * Returns the flag kept by ShowBanner and HideBanner, not the view's actual visibility.
	 */
	public boolean IsBannerVisible() {
		Log.e(TAG, "IsBannerVisible()");
		return mIsBannerVisible;
	}

	/**
	 * Ignored while paused. Otherwise it sets GONE and clears the flag later on the UI thread, so
	 * IsBannerVisible called straight after may still return true.
	 */
	public void HideBanner() {

		if (mInPause) return; // Skip bannner hide if we are on pause
		Log.e(TAG, "HideBanner()");
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mGoogleAdsBannerView != null && IsBannerVisible() == true){
					mGoogleAdsBannerView.setVisibility(View.GONE);					
					mIsBannerVisible = false;
				}
			}
		});
	}

	/**
	 * A zero coordinate means that axis is left unchanged, so the banner cannot be moved to
	 * exactly 0; values go to setX and setY in pixels.
	 */
	public void MoveBanner(final int x,final int y) {
		if (mInPause) return; // Skip bannner moving if we are on pause

		Log.e(TAG, "MoveBanner() x="+x+ " y="+y);
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mGoogleAdsBannerView != null){	

					if (x != 0)
						mGoogleAdsBannerView.setX(x);

					if (y != 0)
						mGoogleAdsBannerView.setY(y);
				}
			}
		});
	}

	/**
	 * Applies only to a landscape banner and ignores 0; the portrait banner keeps the screen
	 * width.
	 */
	public void SetMaxBannerWidth(final int width) {
		if (mInPause) return; // Skip bannner resizing if we are on pause

		Log.e(TAG, "SetMaxBannerWidth() width="+width);
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mGoogleAdsBannerView != null && width != 0 && bannerModeLandscape == true ){									
					ViewGroup.LayoutParams params = mGoogleAdsBannerView.getLayoutParams();
					params.width = width;
					mGoogleAdsBannerView.setLayoutParams(params);
				}
			}
		});
	}




	/**
	 * Returns 0 without a banner or before it is laid out, reading the view from whatever thread
	 * calls it.
	 */
	public int GetBannerHeight() {
		Log.e(TAG, "GetBannerHeight()");
		int height = 0;
		if (mGoogleAdsBannerView != null)
			height = mGoogleAdsBannerView.getHeight();
		Log.e(TAG, "..GetBannerHeight()");
		return height; 
	}

	public int GetBannerWidth() {
		Log.e(TAG, "GetBannerWidth()");
		int width = 0;
		if (mGoogleAdsBannerView != null)
			width = mGoogleAdsBannerView.getWidth();
		Log.e(TAG, "..GetBannerWidth()");
		return width; 
	}



	/**
	 * Ignores its argument; the regular interstitial is created only through SetAdsIdentifiers.
	 */
	public void InitializeInterstitialAd(boolean isLandscape) {
		Log.e(TAG, "InitializeInterstitialAd....");
	}

	/**
	 * Creates a fresh interstitial and starts loading it at once. ShowInterstitialAd can show it
	 * only after that load succeeds, and RequestNewAds reloads it.
	 */
	private void InitializaInterstitialAdInternal()
	{
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mGoogleAdsInterstitialView = new PublisherInterstitialAd(mActivity);
				mGoogleAdsInterstitialView.setAdListener(new GoogleAdListener(sInstance, AD_TYPE_INTERSTIIAL));
				mGoogleAdsInterstitialView.setAdUnitId(mInterstitialUnitID);
				PublisherAdRequest request = new PublisherAdRequest.Builder()
				.tagForChildDirectedTreatment(isCoppaFilterEnabled)
				.build();
				mGoogleAdsInterstitialView.loadAd(request);
			}
		});
	}

	/**
	 * Only drops both references on the UI thread; afterwards ShowInterstitialAd reports failure,
	 * and the next on-demand call builds a new ad object.
	 */
	public void ShutdownInterstitialAd() {
		Log.e(TAG, "ShutdownInterstitialAd....");
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mGoogleAdsInterstitialView = null;
				mGoogleAdsInterstitialOnDemandView = null;
			}
		});
	}			

	public void ShowInterstitialAd(boolean isCoppaFilterEnabled) {		
		// Shown even while paused
		Log.e(TAG, "ShowInterstitialAd....");
		// Affects only later requests; the ad shown here was loaded earlier with the flag in force
		// then.
		this.isCoppaFilterEnabled = isCoppaFilterEnabled;
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mGoogleAdsInterstitialView != null){
					if (mGoogleAdsInterstitialView.isLoaded()){
						mInterstitialState = INTERSTITIAL_STATE.SHOWING_IN_THE_SAME_ACTIVITY;
						Log.e(TAG, "showing interstitial....");
						mGoogleAdsInterstitialView.show();
					}
					else{
						Log.e(TAG, "interstitial is not loaded");
						CallbackInterstitialFailedToBeShown();
					}
				}
				else{
					// SetAdsIdentifiers has not created it, as not all identifiers were set.
					CallbackInterstitialFailedToBeShown();
				}
			}
		});

	}

	/**
	 * Each call loads the on-demand interstitial again, reusing the ad object when its unit ID
	 * matches (TextUtils.equals also matches two nulls) and replacing it otherwise. Nothing is
	 * shown here: onAdLoaded shows it once loaded, and a failure reaches native through
	 * CallbackInterstitialFailedToBeShown.
	 */
	public void ShowInterstitialAdOnDemand(final String unitId, boolean coppaFilterEnabled) {
		// Shown even while paused
		Log.e(TAG, "ShowInterstitialAdOnDemand....");
		this.isCoppaFilterEnabled = coppaFilterEnabled;
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (mGoogleAdsInterstitialOnDemandView == null ||
						!TextUtils.equals(mGoogleAdsInterstitialOnDemandView.getAdUnitId(), unitId)){
					mGoogleAdsInterstitialOnDemandView = new PublisherInterstitialAd(mActivity);
					mGoogleAdsInterstitialOnDemandView.setAdListener(new GoogleAdListener(sInstance, AD_TYPE_INTERSTIIAL_ONDEMAND));
					mGoogleAdsInterstitialOnDemandView.setAdUnitId(unitId); 

				}

				PublisherAdRequest request = new PublisherAdRequest.Builder()
				.tagForChildDirectedTreatment(isCoppaFilterEnabled)
				.build();

				mGoogleAdsInterstitialOnDemandView.loadAd(request);
			}
		});
	}

	/**
	 * Every interstitial failure, whether regular or on-demand, not loaded or missing, reaches
	 * native as AD_TYPE_INTERSTIIAL with error code 0.
	 */
	private void CallbackInterstitialFailedToBeShown(){ 
		mGoogleAdsTaskLauncher.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeOnAdFailedToLoad(AD_TYPE_INTERSTIIAL, 0);
			}
		});
	}

	/**
	 * Posts an empty task, as there is nothing for it to hide.
	 */
	public void HideInterstitialAd() {
		Log.e(TAG, "HideInterstitialAd....");
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// for GoogleAds there`s no hide interstitial command...
			}
		});
	}

	/**
	 * True in every state but HIDDEN, CLICKED included; onPause and onResume use it to leave web
	 * views alone while an interstitial is up.
	 */
	public boolean IsInterstitialActive() {
		return mInterstitialState != INTERSTITIAL_STATE.HIDDEN;
	}
	/**
	 * Bound to one unit ID, which it passes back with each success or failure, forwarded on the GL
	 * thread.
	 */
	public class GogoleAdsIMNativeListener implements IMNativeListener{
		private String mUnitID = "";
		GogoleAdsIMNativeListener(String unitID){
			super();
			mUnitID = unitID;
		}
		@Override
		public void onNativeRequestSucceeded(IMNative nativeAd) {
			final String content = nativeAd.getContent();
			mGoogleAdsTaskLauncher.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Log.e(InMobiNativeTag, "InMobi onNativeRequestSucceeded for unitId: "+ mUnitID + ", content: "+content);
					nativeInMobiNativeAdReceived(content,mUnitID);
				}
			});	
		}
		@Override
		public void onNativeRequestFailed(IMErrorCode errorCode) {
			final String errorString = errorCode.toString();
			mGoogleAdsTaskLauncher.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Log.e(InMobiNativeTag, "InMobi onNativeRequestFailed.... error:"+errorString);
					nativeInMobiNativeAdFailedToLoad(errorString, mUnitID);
				}
			});	
		}
	}

	/**
	 * Returns at once if any native ad exists, including ones made by InMobiNativeAdRequest. The
	 * check runs on the calling thread while the map fills later on the UI thread, so it sees only
	 * tasks that have already run. A setup exception is logged and leaves this unit ID out of the
	 * map.
	 */
	private void InMobiInitialize(final String unitId)
	{

		Log.e(InMobiNativeTag, "InMobiInitialize unitID = "+ unitId);
		if (!mNativeAdMap.isEmpty()){
			Log.e(InMobiNativeTag, "InMobiInitialize : already initialized!");
			return;
		}
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{	
					Log.e(InMobiNativeTag, "InMobiInitialize..");
					InMobi.initialize(mActivity, unitId);
					InMobi.setLogLevel(InMobi.LOG_LEVEL.DEBUG);
					GogoleAdsIMNativeListener imNativeListener = new GogoleAdsIMNativeListener(unitId);
					IMNative nAd = new IMNative(unitId, imNativeListener);
					mNativeAdMap.put(unitId, nAd);
				}
				catch(Exception e){
					Log.e(InMobiNativeTag, "InMobiInitialize failed");
					e.printStackTrace();
				}
				Log.e(InMobiNativeTag, "InMobiInitialize done");		
			}
		});
	}

	/**
	 * Detaches every native ad before clearing the map, so a later request for the same unit ID
	 * builds a new ad object.
	 */
	private void ShutdownInMobiNativeAd(){
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e(InMobiNativeTag, "ShutdownInMobiNativeAd....");
				for (IMNative nativeAd : mNativeAdMap.values()){
					nativeAd.detachFromView();
				}
				mNativeAdMap.clear();
			}
		});
	}	

	/**
	 * Creates the ad object for a unit ID on first use and reuses it after that; every call starts
	 * a new load, whose result arrives through GogoleAdsIMNativeListener.
	 */
	public void InMobiNativeAdRequest(final String unitId)
	{	
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e(InMobiNativeTag, "InMobiNativeAdRequest....");
				IMNative nativeAd = mNativeAdMap.get(unitId);
				if (nativeAd == null){
					Log.e(InMobiNativeTag, "InMobiNativeAdRequest creating native ad");
					GogoleAdsIMNativeListener imNativeListener = new GogoleAdsIMNativeListener(unitId);
					nativeAd = new IMNative(unitId, imNativeListener);
					mNativeAdMap.put(unitId, nativeAd);

				}				
				nativeAd.loadAd();
			}
		});
	}

	/**
	 * Does nothing for a unit ID that has no ad object yet; the click is passed on with no view.
	 */
	public void InMobiNativeAdReportClick(final String unitId)
	{
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e(InMobiNativeTag, "InMobiNativeAdReportClick....");
				IMNative nativeAd = mNativeAdMap.get(unitId);
				if (nativeAd != null){		
					Log.e(InMobiNativeTag, "InMobiNativeAdReportClick handleClick");
					nativeAd.handleClick(null);
				}
			}
		});
	}

	/**
	 * Attaches the ad to the whole frame layout rather than to a child view, and only for a unit
	 * ID that already has an ad object.
	 */
	public void InMobiNativeAdReportRendered(final String unitId)
	{
		mGoogleAdsTaskLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e(InMobiNativeTag, "InMobiNativeAdReportRendered....");
				IMNative nativeAd = mNativeAdMap.get(unitId);
				if (nativeAd != null){	
					Log.e(InMobiNativeTag, "InMobiNativeAdReportRendered attachToView");
					nativeAd.attachToView(mFrameLayout);
				}
			}
		});
	}

	/**
	 * Called once, from the constructor.
	 */
	private native void InitJNI();
	private native void ShutdownJNI();


	/**
	 * Every native callback in this class is made from a runOnGLThread task, never straight from
	 * an SDK or UI callback. Height and width are in pixels, and both are 0 when there is no
	 * banner.
	 */
	public native void nativeOnAdLoaded(int adType, int height, int width);


	public native void nativeInMobiNativeAdReceived(String content, String unitId);
	public native void nativeInMobiNativeAdFailedToLoad(String error, String unitId);

	/**
	 * errorCode is the SDK error for banners and 0 for every interstitial failure.
	 */
	public native void nativeOnAdFailedToLoad(int adType, int errorCode);

	public native void nativeOnAdOpened(int adType);

	public native void nativeOnAdClosed(int adType);

	public native void nativeOnAdLeftApplication(int adType);

}
