/*
 * Loads and shows a full-screen Google Ad Manager interstitial with Nexage network extras, and
 * reports the results to native code. loadAd posts work to the UI thread, which first builds the
 * shared interstitial and then requests an ad, so each request goes to a fresh instance. The ad
 * listener forwards load results, clicks and closing through the three native callbacks. showAd
 * expects an earlier loadAd, because the interstitial field is only assigned there.
 */
package com.ea.nimble;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.ads.mediation.nexage.NexageAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.millennialmedia.MMSDK;

import java.util.Date;

public class DfpAdProvider
{
	/**
	 * Shared across calls and replaced on each load, so only the most recent interstitial can be
	 * shown.
	 */
	private static PublisherInterstitialAd s_PublisherInterstitialAd;

	private static boolean s_success = false;

	public static native void onDismiss();

	public static native void onAdClicked();

	public static native void onLoadComplete(boolean success);

	/**
	 * Runs on the UI thread from loadAd. Its listener sends a successful or failed load to
	 * onLoadComplete, and leaving the app to onAdClicked.
	 */
	private static void createInterstitial(String adUnitId)
	{
		// Initialize the Millennial Media SDK before creating the interstitial.
		MMSDK.initialize(ApplicationEnvironment.getCurrentActivity());

		s_PublisherInterstitialAd = new PublisherInterstitialAd(ApplicationEnvironment.getCurrentActivity());
		s_PublisherInterstitialAd.setAdUnitId(adUnitId);
		//listen for events of interest
		s_PublisherInterstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				onLoadComplete(true);
			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				onLoadComplete(false);
			}

			@Override
			public void onAdLeftApplication()
			{
				onAdClicked();
			}

			@Override
			public void onAdClosed()
			{
				onDismiss();
			}
		});
	}

	private static void requestNewInterstitial(Date birthday, boolean isChildDirected)
	{
		Context context = ApplicationEnvironment.getComponent().getApplicationContext();

		Bundle siteIdBundle;
		try
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			siteIdBundle = ai.metaData;
			// Without manifest meta-data there is no site id to send, so failure is reported to
			// native code instead of loading.
			if (siteIdBundle == null)
			{
				Log.Helper.LOGW("DfpAdProvider", "Configuration data not loaded. Nexage cannot be used.");
				onLoadComplete(false);
				return;
			}
			// The meta-data entry holds a string resource id, and the resolved text is stored
			// under the dcn key of the bundle passed to the Nexage adapter.
			siteIdBundle.putString("dcn", context.getResources().getString(siteIdBundle.getInt("NimbleArubaNexageSiteId")));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.Helper.LOGW("DfpAdProvider", "Configuration data not loaded. Nexage cannot be used.");
			onLoadComplete(false);
			return;
		}

		// Create an ad request.
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addNetworkExtrasBundle(NexageAdapter.class, siteIdBundle)
		                                                               .setBirthday(birthday)
		                                                               .tagForChildDirectedTreatment(isChildDirected)
		                                                               .build();

		// Begin loading your interstitial.
		s_PublisherInterstitialAd.loadAd(adRequest);
	}

	public static void loadAd(final String adUnitId, final Date birthday, final boolean isChildDirected)
	{
		// Below Jelly Bean the failure is reported at once on the caller's thread and nothing is
		// created.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			Log.Helper.LOGW("DfpAdProvider", "Android version too low. Nexage cannot be used.");
			onLoadComplete(false);
			return;
		}

		class AdRunnable implements Runnable
		{
			String adUnitId;

			AdRunnable(String adUnitId)
			{
				this.adUnitId = adUnitId;
			}

			public void run()
			{
				createInterstitial(adUnitId);
				requestNewInterstitial(birthday, isChildDirected);
			}
		}

		// Creation and request run in that order on the UI thread, and birthday and
		// isChildDirected are captured from the final parameters.
		ApplicationEnvironment.getCurrentActivity().runOnUiThread(new AdRunnable(adUnitId));
	}

	public static boolean showAd()
	{
		ApplicationEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (s_PublisherInterstitialAd.isLoaded())
				{
					s_PublisherInterstitialAd.show();
				}
			}
		});
		// Returns true at once whether or not an ad is loaded, because showing happens later on
		// the UI thread.
		return true;
	}
}
