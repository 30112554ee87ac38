/*
 * Checks two screens started from the running game: the HTML ad activity and the store product
 * view. The ad activity's static engine callbacks are shadowed to record onAdClicked and
 * onDismiss. Each test launches the game through TestHost and clears the recorded calls, then
 * finds what was started through getNextStartedActivity on the game activity.
 */
package com.ea.nimble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ea.NativeCalls;
import com.ea.scrabble.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NimbleScreensTest.AdEngine.class)
public class NimbleScreensTest {

    @Implements(HtmlAdActivity.class)
    public static class AdEngine extends ShadowActivity {
        @Implementation protected static void onDismiss() { NativeCalls.record("onDismiss"); }
        @Implementation protected static void onAdClicked() { NativeCalls.record("onAdClicked"); }
    }

    private Activity game;

    @Before
    public void startGame() throws Exception {
        game = TestHost.launchGame();
        NativeCalls.calls.clear();
    }

    @Test
    public void adOpensWithItsPageAndTheXButtonDismissesIt() {
        HtmlAdActivity.showAdURL("https://ads.example.com/ad.html");
        // showAdURL starts HtmlAdActivity from the game activity; building the ad from that
        // started intent carries the URL in, as the WebView's last loaded URL shows.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(HtmlAdActivity.class.getName(), started.getComponent().getClassName());

        HtmlAdActivity ad = Robolectric.buildActivity(HtmlAdActivity.class, started).setup().get();
        // The ad's layout is a RelativeLayout inside the content view, with the WebView as its
        // first child.
        RelativeLayout layout = (RelativeLayout) ((android.view.ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        WebView page = (WebView) layout.getChildAt(0);
        assertEquals("https://ads.example.com/ad.html", shadowOf(page).getLastLoadedUrl());

        long now = SystemClock.uptimeMillis();
        // A down followed by a move on the page is expected to give exactly one onAdClicked, not
        // one per event.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 9, 9, 0));
        assertEquals(List.of("onAdClicked"), NativeCalls.calls);

        // The view with id 666 is the close button: clicking it records onDismiss after the click
        // and finishes the ad activity.
        ad.findViewById(666).performClick();
        assertEquals(List.of("onAdClicked", "onDismiss"), NativeCalls.calls);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void storeViewOpensTheProductPageFromTheCurrentActivity() {
        assertTrue(GooglePlayStoreViewActivity.showProduct("com.ea.game.scrabblemattel_bv"));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.ea.game.scrabblemattel_bv", started.getDataString());

        // An empty product id returns false and starts nothing, while a real id opens an
        // ACTION_VIEW intent for the market details URI.
        assertFalse(GooglePlayStoreViewActivity.showProduct(""));
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
