/*
 * Receives the flow's result: a JSON object string, or "{code:null}" on a terminal redirect.
 */
package com.ea.scrabble.WebView;

public interface WebViewCallback {
    public void callback(String code);
}
