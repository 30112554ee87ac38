/*
 * Bridges page content from the web view back to Java: the page calls outputHTML with its body
 * markup, and the first brace-delimited JSON object in it is passed once to the callback, after
 * which the host activity is finished.
 */
package com.ea.scrabble.WebView;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

final class LoadingInterface {
    public String response;
    public WebViewCallback _callBack = null;
    public Activity _activity = null;

    LoadingInterface(Activity activity, WebViewCallback s_callback){
        _callBack = s_callback;
        _activity = activity;
    }

    @JavascriptInterface
    public void outputHTML(String html) {
        response = html;

        if(_callBack != null) {
            JSONObject jsonNode = null;
            int openIndex = html.indexOf("{");
            int closeIndex = html.indexOf("}");
            // Pages without a JSON object carry no result
            if (openIndex < 0 || closeIndex < openIndex) {
                return;
            }
            // Takes the text from the first '{' through the first '}', inclusive; a body of
            // '<pre>{"code":"x1"}</pre>' yields {"code":"x1"}.
            String contentString = html.substring(openIndex, closeIndex +1);
            try {
                jsonNode = new JSONObject(contentString);

            } catch (JSONException e) {
            }
            // Unparsable text leaves jsonNode null and {} has length 0, so neither one reports;
            // clearing _callBack makes later calls return early.
            if(_activity != null && jsonNode != null && jsonNode.length() > 0){
                _callBack.callback(jsonNode.toString());
                _callBack = null;
                _activity.finish();
            }
        }
    }
}
