package com.ea.blast;

import android.view.MotionEvent;

/**
 * Hands touch and generic motion pointers to the native engine: the event's action, and for each
 * pointer its id and position, the acting pointer flagged.
 */
public class MotionEventAndroid
{
	public void onTouchEvent(MotionEvent event)
	{
		for (int i = 0; i < event.getPointerCount(); i++)
		{
			NativeOnTouch(event.getActionMasked(), i == event.getActionIndex(), event.getPointerId(i), event.getX(i), event.getY(i));
		}
	}

	public void onGenericMotionEvent(MotionEvent event)
	{
		for (int i = 0; i < event.getPointerCount(); i++)
		{
			NativeOnGenericMotion(event.getActionMasked(), event.getSource(), event.getPointerId(i), event.getX(i), event.getY(i));
		}
	}

	public native void NativeOnTouch(int action, boolean actionPointer, int pointerId, float x, float y);
	public native void NativeOnGenericMotion(int action, int source, int pointerId, float x, float y);
}
