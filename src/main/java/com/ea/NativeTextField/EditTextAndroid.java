/*
 * A transparent text input that reports edits, focus changes, editor actions and clears to native
 * code, tagging each report with mInstanceID so native code can tell fields apart. While the text
 * is not empty, a clear icon sits at the right end, and touching it empties the field. The input
 * type is rebuilt from mLayout and mAutoCorrect whenever either one changes. Text longer than
 * mMaxLength is cut back before it is reported.
 */
package com.ea.NativeTextField;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextAndroid extends EditText
{	    
	public int mInstanceID = 0;
	public int mMaxLength = 0;
	
    private Context mContext;
	/**
	 * Its bounds are set once in the constructor, and it is reused as the right compound drawable
	 * each time the text becomes non-empty.
	 */
	private final Drawable mClearButton;
    /**
     * Lets onTextChanged swap the drawable only on empty/non-empty transitions, not on every
     * keystroke.
     */
    private boolean mEmpty = true;

	private boolean mAutoCorrect;
	private int mLayout;
	private int mLabel;

	public EditTextAndroid(Context context)
    {
        super(context);
        mContext = context;
        setBackgroundColor(Color.TRANSPARENT);

        mClearButton = context.getResources().getDrawable(android.R.drawable.presence_offline);
        // setCompoundDrawables uses the drawable's own bounds, so without this the icon would have
        // zero size.
        mClearButton.setBounds(0, 0, mClearButton.getIntrinsicWidth(), mClearButton.getIntrinsicHeight());
        setCompoundDrawables(null, null, null, null);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 is the right-hand drawable, and it is null exactly when the text is
                // empty, so touches then pass straight through.
                if (getCompoundDrawables()[2] == null) {
                    return false;
                }

                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                // This hit-tests the icon area. With width 400, right padding 10 and an icon 32
                // wide, a release at any x above 358 clears the field.
                if (event.getX() > getWidth() - getPaddingRight() - mClearButton.getIntrinsicWidth()) {
                    setText("");
                    onTextCleared();
                }

                // Returning false leaves normal EditText touch handling (cursor placement, focus)
                // in place, even after a clear.
                return false;
            }
        });
    }

    public void setEnterKeyLabel(int label) {
    	mLabel = label;
    	// The label bits are ORed with flags that keep the keyboard from switching to full-screen
    	// extract mode.
    	setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | mLabel);
    }
    
    public void setLayout(int layout) {
    	mLayout = layout;
    	updateInputType();
    }

    public void setAutoCorrect(boolean enabled) {
    	mAutoCorrect = enabled;
    	updateInputType();
    }
    
    public void updateInputType() {
    	setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, mAutoCorrect));
        // mLayout already holds class and variation bits from
        // NativeTextFieldAndroid.StdToRawLayout; only the suggestion flag is added here.
        setInputType((mAutoCorrect ? InputType.TYPE_TEXT_FLAG_AUTO_CORRECT : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) | mLayout);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int lengthAfter) {
        if (s.length() == 0) {
            mEmpty = true;
            setCompoundDrawables(null, null, null, null);
        } else if (mEmpty) {
            mEmpty = false;
            setCompoundDrawables(null, null, mClearButton, null);
        }

        // Truncation example: with max 5, text "abcdefg" and cursor at 7, the text becomes "abcde"
        // and the cursor moves to 5. setText re-enters this method with the shorter text, and that
        // pass is the one reported, so over-long text never reaches native code.
        if ((mMaxLength > 0) && (s.length() > mMaxLength)) {
        	int furthestCursorPosition = Math.max(getSelectionStart(), getSelectionEnd());
        	int validPosition = Math.min(furthestCursorPosition, mMaxLength);
        	setText(s.subSequence(0, mMaxLength));
        	setSelection(validPosition);
        } else if (mContext != null) {
            // mContext is still null while the base constructor sets the empty text, before the
            // field has its mInstanceID, so that change is not reported.
            OnNativeTextChanged(s.toString() + "\0\0", mInstanceID);
        }
    }

    public void onTextCleared() {
        OnNativeTextCleared(mInstanceID);
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
    	super.onFocusChanged(focused, direction, previouslyFocusedRect);
    	
    	// mContext is set in the constructor, which completes before any focus change can arrive.
    	InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (focused)
    	{
    		mgr.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    	}
    	else
    	{
    		mgr.hideSoftInputFromWindow(this.getWindowToken(), 0);
    	}
    	
    	OnNativefocusChanged(focused, mInstanceID);
    }

    @Override
    public void onEditorAction(int actionCode)
    {
        // Every action code is reported the same way, whatever label the enter key shows.
        OnNativeTextDone(mInstanceID);
    }

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// If keyboard is dismissed, release view focus
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// clearFocus leads to onFocusChanged(false), which hides the keyboard and reports the
			// lost focus to native code.
			clearFocus();
		}
		
		return super.onKeyPreIme(keyCode, event);
	}
    
    /**
     * These are implemented in native code and receive the field's instance ID, not a reference to
     * the view.
     */
    public native void OnNativeTextChanged(String text, int instanceID);
    public native void OnNativeTextDone(int instanceID);
    public native void OnNativefocusChanged(boolean focused, int instanceID);
    public native void OnNativeTextCleared(int instanceID);
}
