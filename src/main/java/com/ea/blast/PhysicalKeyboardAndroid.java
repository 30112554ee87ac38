package com.ea.blast;

import android.content.res.Configuration;
import android.view.KeyEvent;

/**
 * Hands hardware keys to the native engine, which says whether it took them, and tells it
 * whether a hardware keyboard is there.
 */
public class PhysicalKeyboardAndroid
{
	public boolean OnKeyDown(int keyCode, KeyEvent event)
	{
		return NativeOnKeyDown(keyCode, event.getUnicodeChar(), event.getMetaState());
	}

	public boolean OnKeyUp(int keyCode, KeyEvent event)
	{
		return NativeOnKeyUp(keyCode, event.getUnicodeChar(), event.getMetaState());
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		NativeOnKeyboardAvailable(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
	}

	public native boolean NativeOnKeyDown(int keyCode, int unicodeChar, int metaState);
	public native boolean NativeOnKeyUp(int keyCode, int unicodeChar, int metaState);
	public native void NativeOnKeyboardAvailable(boolean available);
}
