/*
 * Opens the Play Store product page for an identifier by starting a market URI view intent from
 * the current activity.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class GooglePlayStoreViewActivity extends NimbleActivity {


	public static boolean showProduct(String itemIdentifier) {
		// Returns false only for an empty identifier. Any non-empty one returns true, even when
		// starting the activity throws.
		if (!itemIdentifier.isEmpty()) {
			Activity currentActivity = ApplicationEnvironment.getCurrentActivity();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			try {
				intent.setData(Uri.parse("market://details?id=" + itemIdentifier));
				currentActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.Helper.LOGW(GooglePlayStoreViewActivity.class, "Error Loading Google Play Store View, not installed : \n" + e.getMessage());
				intent.setData(Uri.parse("https://" + "details?id=" + itemIdentifier));
			} catch (Exception e) {
				Log.Helper.LOGE(GooglePlayStoreViewActivity.class, "Exception Loading Google Play Store View : \n" + e.getMessage());
				intent.setData(Uri.parse("https://" + "details?id=" + itemIdentifier));
			}
			return true;
		}
		return false;
	}

}
