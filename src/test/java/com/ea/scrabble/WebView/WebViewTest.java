/*
 * Robolectric tests of the sign-in web screen. A plain host activity calls showAuthView, and the
 * test captures the intent it starts and builds the WebView activity from that intent. The test
 * then drives the activity's WebViewClient and the JavaScript object registered as "INTERFACE"
 * directly. Every value handed to the callback lands in results, so each test can check how many
 * values arrived and what they were.
 */
package com.ea.scrabble.WebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * The page first loaded, while "nucleus:rest" is passed alongside it as the redirect prefix.
     */
    private static final String LOGIN = "https://accounts.example.com/connect/auth?client_id=scrabble";

    private final List<String> results = new ArrayList<>();
    private Activity game;
    private WebView screen;

    @Before
    public void openLogin() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback appends to results. The started intent must target the WebView class, and
        // the screen is built from that intent so its extras carry the URL.
        WebView.showAuthView(LOGIN, "nucleus:rest", results::add, game);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(WebView.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(WebView.class, started).setup().get();
    }

    private ShadowWebView page() {
        // Shadow of the screen's webView field, which the test reads directly to get the loaded
        // URL, the client and the JavaScript interfaces.
        return shadowOf(screen.webView);
    }

    private LoadingInterface bridge() {
        // The object the page's injected script calls back into, looked up under the same name the
        // script uses.
        return (LoadingInterface) page().getJavascriptInterface("INTERFACE");
    }

    @Test
    public void loginLoadsHiddenThenShowsThePage() {
        // On open the login URL is loaded while the page stays hidden behind the background and
        // progress bar.
        assertEquals(LOGIN, page().getLastLoadedUrl());
        assertEquals(View.GONE, screen.webView.getVisibility());
        assertEquals(View.VISIBLE, screen.backgroundView.getVisibility());
        assertEquals(View.VISIBLE, screen.progressBar.getVisibility());

        WebViewClient client = page().getWebViewClient();
        // When the page finishes it is shown and the background and spinner are hidden. The client
        // then loads a javascript: URL that passes the page HTML back through
        // INTERFACE.outputHTML.
        client.onPageFinished(screen.webView, LOGIN);
        assertEquals(View.VISIBLE, screen.webView.getVisibility());
        assertEquals(View.GONE, screen.backgroundView.getVisibility());
        assertEquals(View.GONE, screen.progressBar.getVisibility());
        assertTrue(page().getLastLoadedUrl().startsWith("javascript:INTERFACE.outputHTML("));
    }

    @Test
    public void pageJsonReachesTheCallbackOnceAndCloses() {
        // HTML with no JSON, or with only an empty "{}", delivers nothing and leaves the screen
        // open.
        bridge().outputHTML("<html><p>Signing in</p></html>");
        bridge().outputHTML("<html>{}</html>");
        assertTrue(results.isEmpty());
        assertFalse(screen.isFinishing());

        // The first non-empty JSON object is cut out of the surrounding HTML and delivered
        // verbatim. The output that follows is ignored once the screen is finishing, so exactly
        // one result arrives.
        bridge().outputHTML("<html><pre>{\"code\":\"QUIZ42\"}</pre></html>");
        bridge().outputHTML("<html>{\"code\":\"again\"}</html>");
        assertEquals(List.of("{\"code\":\"QUIZ42\"}"), results);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void redirectToLocalhostClosesWithNullCode() {
        WebViewClient client = page().getWebViewClient();
        // Starting an ordinary page keeps the screen open.
        client.onPageStarted(screen.webView, "https://accounts.example.com/login", null);
        assertFalse(screen.isFinishing());

        // After the localhost redirect and the redirect-prefix URL both start, the screen is
        // finishing and exactly one result has arrived, the literal string {code:null}.
        client.onPageStarted(screen.webView, "http://localhost/callback?code=1", null);
        client.onPageStarted(screen.webView, "nucleus:rest?code=2", null);
        assertTrue(screen.isFinishing());
        assertEquals(List.of("{code:null}"), results);
    }

    @Test
    public void withoutAnActivityNothingHappens() {
        // With a null activity nothing is started, and the host activity's queue of started
        // intents stays empty.
        WebView.showAuthView(LOGIN, "nucleus:rest", results::add, null);

        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
