/*
 * Gives native code a text field on Android, and every call that touches views is handed to the UI
 * thread with runOnUiThread. Startup must run first, because it fills the static Activity and
 * ViewGroup that all instances share. init then assigns an instance ID and builds a RelativeLayout
 * holding one EditTextAndroid positioned by margins. The other setters act on that pair, so they
 * rely on init having run. Layout and enter-key codes from native code are translated to Android
 * InputType and EditorInfo values by comparing them with constants read from native code.
 */
package com.ea.NativeTextField;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

public class NativeTextFieldAndroid
{
	public static Activity mActivity;
	public static ViewGroup mViewGroup;

	/**
	 * Starts at 0 and grows by one for each init, so every field gets its own ID for native
	 * callbacks.
	 */
	public static int gInstanceCount = 0;

	/**
	 * These native calls run when the class is initialized, so the native library has to be loaded
	 * before this class is first used.
	 */
	private static final int kLayoutDefault = NativeGetLayoutDefault();
	private static final int kLayoutDigits = NativeGetLayoutDigits();
	private static final int kLayoutEmail = NativeGetLayoutEmail();
	private static final int kLayoutPhone = NativeGetLayoutPhone();
	private static final int kLayoutUrl = NativeGetLayoutUrl();

	private static final int kEnterKeyLabelDefault = NativeGetEnterKeyLabelDefault();
	private static final int kEnterKeyLabelGo = NativeGetEnterKeyLabelGo();
	private static final int kEnterKeyLabelNext = NativeGetEnterKeyLabelNext();
	private static final int kEnterKeyLabelSearch = NativeGetEnterKeyLabelSearch();
	private static final int kEnterKeyLabelSend = NativeGetEnterKeyLabelSend();
	private static final int kEnterKeyLabelDone = NativeGetEnterKeyLabelDone();
	
	public RelativeLayout mLayout;
	private EditTextAndroid mEditText;

	public int mInstanceID = 0;
	
	public static void Startup(Activity activity, ViewGroup viewGroup)
	{
		mActivity = activity;
		mViewGroup = viewGroup;
		StartupNativeImpl();
	}

	public static void Shutdown()
	{
		ShutdownNativeImpl();
	}

	public void NativeTextFieldAndroid()
	{
	}

	public void init(final int x, final int y, final int width, final int height)
	{
		// The ID is assigned on the calling thread right away; the views are built later, on the
		// UI thread.
		mInstanceID = gInstanceCount++;
		Runnable uiThreadRunnable = new Runnable()
		{
			public void run()
			{
				mLayout = new RelativeLayout(mActivity);
				mEditText = new EditTextAndroid(mActivity);
				// This is set before the view is attached, so every callback from the field
				// carries the right ID.
				mEditText.mInstanceID = mInstanceID;

				// Width and height set the size, and the margins place the field's top-left corner
				// at (x, y) inside its RelativeLayout.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
				lp.leftMargin = x;
				lp.topMargin = y;
				mLayout.addView(mEditText, lp);
				mViewGroup.addView(mLayout);
			}
		};
		mActivity.runOnUiThread(uiThreadRunnable);
	}

	public void destroy()
	{
		Runnable uiThreadRunnable = new Runnable()
		{
			public void run()
			{
				// The edit text is detached from its layout and the layout from the shared
				// ViewGroup before both references are dropped.
				mLayout.removeView(mEditText);
				mViewGroup.removeView(mLayout);
				mEditText = null;
				mLayout = null;
			}
		};
		mActivity.runOnUiThread(uiThreadRunnable);
	}

	public void SetText(final String text)
	{
		Runnable uiThreadRunnable = new Runnable()
		{
			public void run()
			{
				// This fires EditTextAndroid.onTextChanged, which applies the length limit and
				// reports the new text back to native code.
				mEditText.setText(text);
			}
		};
		mActivity.runOnUiThread(uiThreadRunnable);
	}
	
	public void SetPlaceHolderText(final String placeHolderText)
    {
        Runnable uiThreadRunnable = new Runnable()
        {
            public void run()
            {
                mEditText.setHint(placeHolderText);
            }
        };
        mActivity.runOnUiThread(uiThreadRunnable);
    }

	public void InsertText(final String text)
	{
		Runnable uiThreadRunnable = new Runnable()
		{
			public void run()
			{
				int startSelection = mEditText.getSelectionStart();
				int endSelection = mEditText.getSelectionEnd();
				// The selection ends can come in either order, so min and max give a valid range.
				// For a selection from 5 back to 2, characters 2 to 5 are replaced; with only a
				// cursor (start equal to end), the text is inserted there.
				mEditText.getText().replace(Math.min(startSelection, endSelection), Math.max(startSelection, endSelection), text, 0, text.length());
			}
		};
		mActivity.runOnUiThread(uiThreadRunnable);
	}

	public void SetVisible(final boolean visible)
	{
		Runnable uiThreadRunnable = new Runnable()
		{
			public void run()
			{
				if (visible)
				{
					mEditText.setVisibility(View.VISIBLE);
				}
				else
				{
					// INVISIBLE hides the field but keeps its space in the layout.
					mEditText.setVisibility(View.INVISIBLE);
				}
			}
		};
		mActivity.runOnUiThread(uiThreadRunnable);
	}

	public void SetFocus(final boolean focus)
	{
		Runnable uiThreadRunnable = new Runnable()
		{
			public void run()
			{
				if (focus)
				{
					// Focus changes go through EditTextAndroid.onFocusChanged, which shows or
					// hides the keyboard and notifies native code.
					mEditText.requestFocus();
				}
				else
				{
					mEditText.clearFocus();
				}
			}
		};
		mActivity.runOnUiThread(uiThreadRunnable);
	}

	public void SetMaxLength(final int maxLength)
	{
		Runnable uiThreadRunnable = new Runnable()
		{
			public void run()
			{
				// The limit is checked only in onTextChanged, so text already longer than it stays
				// until the next edit.
				mEditText.mMaxLength = maxLength;
			}
		};
		mActivity.runOnUiThread(uiThreadRunnable);
	}

	public void SetViewFrame(final int x, final int y, final int width, final int height)
	{
		Runnable uiThreadRunnable = new Runnable()
		{
			public void run()
			{
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
				lp.leftMargin = x;
				lp.topMargin = y;
				// The new params replace the old size and margins together.
				mLayout.updateViewLayout(mEditText, lp);
			}
		};
		mActivity.runOnUiThread(uiThreadRunnable);
	}

	public void SetEnterKeyLabel(final int label)
	{
		Runnable uiThreadRunnable = new Runnable()
		{
			public void run()
			{
				mEditText.setEnterKeyLabel(StdToRawEnterKeyLabel(label));
			}
		};
		mActivity.runOnUiThread(uiThreadRunnable);
	}
	
	public void SetLayout(final int layout) 
	{
		Runnable uiThreadRunnable = new Runnable() 
		{
	        public void run() {
	            // setLayout rebuilds the whole input type, so the current auto-correct setting is
	            // kept.
	            mEditText.setLayout(StdToRawLayout(layout));
	        }
	    };
	    mActivity.runOnUiThread(uiThreadRunnable);
	}

	public void SetAutoCorrect(final boolean enabled)
	{
		Runnable uiThreadRunnable = new Runnable()
		{
			public void run()
			{
				mEditText.setAutoCorrect(enabled);
			}
		};
		mActivity.runOnUiThread(uiThreadRunnable);
	}
	
	/**
	 * The native constants are tried in order, and the first match wins. For example, a value
	 * equal to kEnterKeyLabelSearch yields IME_ACTION_SEARCH, and a value matching none of them
	 * yields IME_ACTION_NONE.
	 */
	public static final int StdToRawEnterKeyLabel(int stdLabel)
    {
        int raw = EditorInfo.IME_ACTION_NONE;
        if (stdLabel == kEnterKeyLabelDefault)
        {
            raw = EditorInfo.IME_ACTION_NONE;
        }
        else if (stdLabel == kEnterKeyLabelGo)
        {
            raw = EditorInfo.IME_ACTION_GO;
        }
        else if (stdLabel == kEnterKeyLabelNext)
        {
            raw = EditorInfo.IME_ACTION_NEXT;
        }
        else if (stdLabel == kEnterKeyLabelSearch)
        {
            raw = EditorInfo.IME_ACTION_SEARCH;
        }
        else if (stdLabel == kEnterKeyLabelSend)
        {
            raw = EditorInfo.IME_ACTION_SEND;
        }
        else if (stdLabel == kEnterKeyLabelDone)
        {
            raw = EditorInfo.IME_ACTION_DONE;
        }
        return raw;
    }

	/**
	 * Email and URL keep the text class and add a variation, while digits and phone switch to
	 * their own classes. A value matching none of the constants falls back to plain text.
	 */
	public static final int StdToRawLayout(int stdLayout)
    {
        int raw = InputType.TYPE_CLASS_TEXT;
        if (stdLayout == kLayoutDefault)
        {
            raw = InputType.TYPE_CLASS_TEXT;
        }
        else if (stdLayout == kLayoutEmail)
        {
            raw = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        }
        else if (stdLayout == kLayoutUrl)
        {
            raw = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        }
        else if (stdLayout == kLayoutDigits)
        {
            raw = InputType.TYPE_CLASS_NUMBER;
        }
        else if (stdLayout == kLayoutPhone)
        {
            raw = InputType.TYPE_CLASS_PHONE;
        }
        return raw;
    }

	//  Native methods
	public static native void StartupNativeImpl();

	public static native void ShutdownNativeImpl();

	/**
	 * These getters supply the native side's own codes, which the lookup fields are compared
	 * against.
	 */
	public static native int NativeGetLayoutDefault();

	public static native int NativeGetLayoutDigits();

	public static native int NativeGetLayoutEmail();

	public static native int NativeGetLayoutPhone();

	public static native int NativeGetLayoutUrl();

	public static native int NativeGetEnterKeyLabelDefault();

	public static native int NativeGetEnterKeyLabelGo();

	public static native int NativeGetEnterKeyLabelNext();

	public static native int NativeGetEnterKeyLabelSearch();

	public static native int NativeGetEnterKeyLabelSend();
	
	public static native int NativeGetEnterKeyLabelDone();

}
