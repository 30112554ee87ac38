/*
 * Shows a web page full-screen with a close button in the top-right corner and reports interaction
 * to native code. showAdURL starts this activity with the address in the URL extra, and onCreate
 * loads it into a WebView. Pressing the X button or calling closeClick calls onDismiss and then
 * finishes the activity. The touch-down that starts each gesture on the page calls onAdClicked.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

public class HtmlAdActivity extends NimbleActivity 
{
	public native static void onDismiss();
	public native static void onAdClicked();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
		                                                                                   RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(relativeLayoutParams);

		WebView arubaAdView = new WebView(this);
		RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                          RelativeLayout.LayoutParams.MATCH_PARENT);
        // Center the web view horizontally and vertically
        webViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        webViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		arubaAdView.setLayoutParams(webViewLayoutParams);

		Button arubaButton = new Button(this);
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		                                                                                 RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		arubaButton.setLayoutParams(buttonLayoutParams);

		arubaButton.setText("X");
		arubaButton.setTextColor(Color.BLACK);

		final int fontSize = 14;
		// setTextSize with a bare number uses scaled pixels, so the X follows the user's font
		// scale.
		arubaButton.setTextSize(fontSize);
		arubaButton.setId(666);

		// Without a URL extra the web view stays blank, and the button still closes the activity.
		if (getIntent().getExtras().containsKey("URL"))
		{
			arubaAdView.loadUrl(getIntent().getExtras().getString("URL"));
		}

		arubaButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDismiss();
	            finish();			
			}
		});

		arubaAdView.setOnTouchListener(new View.OnTouchListener() 
		{

		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		        if(event.getAction() == MotionEvent.ACTION_DOWN) 
		        {
		        	onAdClicked();
		        }     
		        // Returning false leaves the event to the WebView, so links and scrolling still
		        // work after the click is reported.
		        return false;
		    }
		});

		// The button is added after the web view, so it is drawn on top of the full-size page.
		layout.addView(arubaAdView);
		layout.addView(arubaButton);
		setContentView(layout);

	}

	public void closeClick(View v)
	{
		onDismiss();
        finish();
	}

	public static void showAdURL(String url)
	{
		// A current activity is needed to launch from, and the new activity starts on top of it.
		Activity currentActivity = ApplicationEnvironment.getCurrentActivity();
		Intent arubaIntent = new Intent(currentActivity, HtmlAdActivity.class);
		arubaIntent.putExtra("URL", url);
		currentActivity.startActivity(arubaIntent);
	}

}
