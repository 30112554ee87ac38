/*
 * Hosts an activity that loads an authorization URL in a JavaScript-enabled web view and reports
 * the outcome through a static WebViewCallback. showAuthView stores the callback and starts the
 * activity with the URLs as intent extras. onCreate wraps that callback in a LoadingInterface and
 * exposes it to page scripts as INTERFACE. Each time a page starts or finishes, injected script
 * sends the body markup to that bridge, which reports any JSON result. A redirect to a terminal
 * URL instead finishes the activity and reports a null code.
 */
package com.ea.scrabble.WebView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class WebView extends Activity {
    protected SurfaceView backgroundView;
    protected android.webkit.WebView webView;
    protected ProgressBar progressBar;
    /**
     * Set when the first page finishes, so the swap from spinner to page happens only once per
     * activity instance.
     */
    protected boolean isLoaded = false;
    /**
     * Static so that showAuthView can hand the callback to the activity it starts; it must be set
     * before onCreate runs, because onCreate copies it into the bridge.
     */
    private static WebViewCallback s_callback = null;
    private static LoadingInterface htmlHandler = null;

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        isLoaded = false;
        htmlHandler = new LoadingInterface(this, s_callback);
        setContentView(R.layout.webviewlayout);
        progressBar = (ProgressBar) findViewById(R.id.originProgressBar);
        webView = (android.webkit.WebView) findViewById(R.id.originWebView);
        backgroundView = (SurfaceView) findViewById(R.id.originBackground);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(htmlHandler, "INTERFACE");
        // The page stays hidden behind the background view and progress bar until the first load
        // completes.
        webView.setVisibility(View.GONE);
        backgroundView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.getInterpolator();

        // The extras are read without a null check, so the activity must be started with extras,
        // as showAuthView does.
        Bundle bundle = getIntent().getExtras();
        String redirectUrlIntentStr = getIntent().getExtras().getString("Redirect_URL");
        if (bundle.containsKey("Oauth_URL")) {
            webView.loadUrl(getIntent().getExtras().getString("Oauth_URL"));

            if (redirectUrlIntentStr != null && !redirectUrlIntentStr.isEmpty()) {
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(android.webkit.WebView view, String url) {
                    if (!isLoaded) {
                        webView.setVisibility(View.VISIBLE);
                        backgroundView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        isLoaded = true;
                    }
                    super.onPageFinished(view, url);
                    // The body is wrapped in html tags and passed as a string to outputHTML, where
                    // a JSON object in it ends the flow.
                    view.loadUrl("javascript:INTERFACE.outputHTML('<html>'+document.getElementsByTagName('body')[0].innerHTML+'</html>');");

                }

                @Override
                public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                    view.loadUrl("javascript:INTERFACE.outputHTML('<html>'+document.getElementsByTagName('body')[0].innerHTML+'</html>');");
                    // A redirect to localhost or to a nucleus:rest URL ends the flow. The callback
                    // gets "{code:null}" and is cleared so it fires once, and not at all once the
                    // bridge has reported the page's result.
                    if (url.contains("localhost" ) || url.contains("nucleus:rest")) {
                        finish();
                        if (s_callback != null && htmlHandler._callBack != null) {
                            s_callback.callback("{code:null}");
                            s_callback = null;
                        }
                        return;
                    }
                    else if (url.contains("connect/auth") && url.contains("fid")) {
                        // Pages on the connect/auth path that also carry fid are hidden from view.
                        view.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * When currentActivity is null this does nothing, so the callback is never stored and never
     * called.
     */
    public static void showAuthView (String url, String redirectUrl, WebViewCallback callback, Activity currentActivity){
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, WebView.class);
            intent.putExtra("Oauth_URL", url);
            intent.putExtra("Redirect_URL", redirectUrl);
            s_callback = callback;
            currentActivity.startActivity(intent);
        }
    }

}
