/*
 * Hosts a full-screen native app in a single activity and forwards lifecycle, focus, memory,
 * orientation and input events to native methods or helper objects. onCreate sets window
 * preferences, starts optional helper libraries by reflection, calls NativeOnCreate and then
 * builds the view. onDestroy undoes this roughly in reverse and ends the process. The static
 * instance and activityState fields let C2DMReceiver see whether the activity exists and is
 * stopped, and mPendingNFCList collects NFC messages. Setting mEarlyExit through willEarlyExit
 * skips native calls and setup in the callbacks.
 */
package com.ea.blast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity 
{
	/**
	 * Static, so once set it stays true for the life of the process; any later onCreate in that
	 * process kills the process.
	 */
	protected static boolean activityExists = false;
	
	public MainView mGLView;
	public FrameLayout mFrameLayout;
	
    private PhysicalKeyboardAndroid mPhysicalKeyboard;	
	private MotionEventAndroid mMotionEvent;
	
	/**
	 * Starts undefined, so the first defined orientation reported to onConfigurationChanged counts
	 * as a change and reaches native code.
	 */
	private int mConfigurationOrientation = Configuration.ORIENTATION_UNDEFINED;
	
	/**
	 * ProcessNearFieldCommunicationIntent appends NdefMessage objects here; nothing in this class
	 * removes them.
	 */
	public static List<Object> mPendingNFCList = new ArrayList<Object>();

	private enum LifeCycleState { Running, Suspended, Stopped };
	/**
	 * Static, so C2DMReceiver can read it through IsActivityStopped. Resume sets Running, pause
	 * sets Suspended and stop sets Stopped.
	 */
	protected static LifeCycleState activityState = LifeCycleState.Running;
	/**
	 * When true, callbacks skip native calls, the view and the helper libraries, and onDestroy
	 * exits with code 0.
	 */
	protected boolean mEarlyExit = false;
	
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();			
			if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
			{
				// An unmount broadcast ends the process with status 1, but only if the app is
				// installed on external storage; mount broadcasts are ignored.
				if (IsAppInstalledOnSdCard())
				{
					System.exit(1);
				}
			}
		}
	};

	private static final boolean DEBUG_LOG_ENABLED                          = false;
	private static final String DEBUG_LOG_TAG                               = "EAMCore/MainActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log("onCreate...");
		
		// A second activity instance in the same process tells native code to exit, unless early
		// exit is set, and then kills the process. The return stops the rest of onCreate from
		// running.
		if (activityExists == true)
		{
			// Only the first screen can properly handle this, disallow duplicates.
			if (!mEarlyExit)
			{
				NativeOsExit();
			}
			
			// we need to mock an exit
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}
		
		// Set before native setup; from then on C2DMReceiver no longer queues messages under the
		// startup tag.
		instance = this;
		// Set common flags/extras.
		if (!mEarlyExit)
		{
			// Must run before setContentView, because Android rejects requestWindowFeature once
			// content has been set.
			SetCommonPreferences();
			
			// The helper libraries start before NativeOnCreate.
			initEAThread();
			initEAIO();
			initEAMIO();

			NativeOnCreate();

			// Create our Preview view and set it as the content of our Activity	
			mGLView = new MainView(this);
			mGLView.setFocusable(true);
			mGLView.setFocusableInTouchMode(true);
			mFrameLayout = new FrameLayout(this);
			mFrameLayout.addView(mGLView); // add the surface view.
			setContentView(mFrameLayout);
			
			// Register special broadcast receivers.
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			// Media broadcasts carry the mount path as a file URI, so without the scheme and the
			// wildcard authority the filter would match none of them.
			intentFilter.addDataScheme("file");
			intentFilter.addDataAuthority("*", null);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			registerReceiver(mBroadcastReceiver, intentFilter);
			
			mPhysicalKeyboard = new PhysicalKeyboardAndroid();
			mMotionEvent = new MotionEventAndroid();
			// Set last and only on a full start, so an early-exit start does not block a later
			// one.
			activityExists = true;
		}
		
		Log("...onCreate");	
	}

	/**
	 * The activity has been paused.
	 * It has lost focus but is still visible
	 * In fact this can become visible again when a dialog expires
	 */
	public boolean IsActivitySuspended()
	{
		return activityState == LifeCycleState.Suspended;
	}
	
	/**
	 * The activity has been finished
	 * It is no longer visible to the user
	 */
	public boolean IsActivityStopped()
	{
		return activityState == LifeCycleState.Stopped;
	}	
	
	@Override
	public void onNewIntent(Intent intent)
	{
		setIntent(intent);
	}
	
	protected void ProcessNearFieldCommunicationIntent()
	{
		// Runs only on Android 4.0 and later; older devices leave any NFC intent untouched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			if ((getIntent() != null) && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction()))
			{
				Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				// Each NDEF message is appended to the static list, then the activity intent is
				// cleared so the next onResume does not append the same messages again. If the
				// extra is missing, the intent is kept.
				if (rawMsgs != null)
				{
					NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
					for (int i = 0; i < rawMsgs.length; i++)
					{
						msgs[i] = (NdefMessage) rawMsgs[i];
						MainActivity.mPendingNFCList.add(msgs[i]);

					}
					
					// Clear intent. Now the nfc intent is processed;
					setIntent(null);
				}
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		Log("onResume...");
	    super.onResume();
	    // The state is set before the native calls, so a push that arrives during resume is
	    // delivered directly.
	    activityState = LifeCycleState.Running;

		if (!mEarlyExit)
		{
			// NFC intents stored by onNewIntent are processed here, before native code is told of
			// the resume.
			ProcessNearFieldCommunicationIntent();
			NativeOnResume(hasWindowFocus());
			mGLView.onResume();
		}
		Log("...onResume");
	}

	@Override
	protected void onPause() 
	{
		Log("onPause...");
		
		// Suspended still counts as not stopped, so pushes remain direct; only onStop makes
		// C2DMReceiver queue them.
		activityState = LifeCycleState.Suspended;
		if (!mEarlyExit)
		{
			// Hides the soft keyboard before native code pauses and sets the window to keep it
			// hidden on return.
			ForceHideVirtualKeyboard();
			NativeOnPause();
			mGLView.onPause();
		}
		
		super.onPause();
		Log("...onPause");
	}
	
	@Override
	public void onStop()
	{
		Log("onStop...");
	    // From this point, C2DMReceiver queues incoming pushes under the background tag.
	    activityState = LifeCycleState.Stopped;
	    super.onStop();
		if (!mEarlyExit)
		{
			NativeOnStop();
		}
	    Log("...onStop");	    
	}
	
	@Override
	protected void onDestroy()
	{
		Log("onDestroy...");
	    super.onDestroy();
		
		// Teardown order is the receiver, the native exit, EAMIO, EAIO, the view and then
		// EAThread.
		if (!mEarlyExit)
		{
			unregisterReceiver(mBroadcastReceiver);
			
			NativeOsExit();
			shutdownEAMIO();
			shutdownEAIO();
			
			mGLView.onDestroy();
			
			shutdownEAThread();
		}
	    Log("...onDestroy");

		// Ends the process instead of leaving it running, so static state such as activityExists
		// starts fresh on the next launch. The status is 0 for an early exit, otherwise the value
		// of NativeGetExitCode.
		System.exit(mEarlyExit ? 0 : NativeGetExitCode());
	}
 
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		Log("onWindowFocusChanged");
		if (!mEarlyExit)
		{
			NativeOnWindowFocusChanged(hasFocus);
		}
	}

	@Override
	public void onLowMemory()
	{
		Log("onLowMemory");
		if (!mEarlyExit)
		{
			NativeOnLowMemory();
		}
	}

	private void ForceHideVirtualKeyboard()
	{
		View focusView = getCurrentFocus();
		if( focusView != null )
		{
			InputMethodManager imm =
					(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow( focusView.getWindowToken(), 0 );
		}

		getWindow().setSoftInputMode
				( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
	}

	public boolean IsAppInstalledOnSdCard()
	{
		PackageManager packageManager = getPackageManager();
		try
		{
			ApplicationInfo appInfo =
					packageManager.getApplicationInfo(getPackageName(), 0);
			int appFlags = appInfo.flags;
			// check is in SD card
			if( (appFlags & ApplicationInfo.FLAG_EXTERNAL_STORAGE )
					== ApplicationInfo.FLAG_EXTERNAL_STORAGE )
			{
				return true;
			}
		}
		catch( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The super call's result is ignored. Before onCreate finishes, or under early exit, there
		// is no keyboard handler and the key is reported as unhandled.
		super.onKeyDown(keyCode, event);
		return mPhysicalKeyboard != null ? mPhysicalKeyboard.OnKeyDown(keyCode, event) : false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		super.onKeyUp(keyCode, event);
		return mPhysicalKeyboard != null ? mPhysicalKeyboard.OnKeyUp(keyCode, event) : false;
	}
	
	/**
	 * Back presses do nothing, so the back key never finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		// Disable back key.
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mMotionEvent != null)
		{
			mMotionEvent.onTouchEvent(event);
		}
		// Touches are always reported as consumed, even when no handler exists.
		return true;
	}
	
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) 
	{		
		if (mMotionEvent != null)
		{
			mMotionEvent.onGenericMotionEvent(event);
		}
		return super.onGenericMotionEvent(event);
	}
	
	protected void willEarlyExit(boolean enable)
	{
		mEarlyExit = enable;
	}
	
	/**
	 * Only logs; super is not called, so nothing is written to outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		Log("onSaveInstanceState");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		Log("onConfigurationChanged");
		
		if (mPhysicalKeyboard != null)
		{
			mPhysicalKeyboard.onConfigurationChanged(newConfig);
		}
			
		// Only orientation changes reach native code; other configuration changes go to the
		// keyboard helper alone.
		if (mConfigurationOrientation != newConfig.orientation)
		{
			mConfigurationOrientation = newConfig.orientation;
			if (!mEarlyExit)
			{
				NativeOnOrientationChanged();
			}
		}
	}

	private void SetCommonPreferences()
	{
		// Tell the window manager that this is to be full-screen.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
	    // Volume keys should modify media volume
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Use this if you want the keyboard to hide/close every time the game starts.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
	}	

	public static MainActivity instance = null;
	public static MainActivity GetInstance()
	{
		return instance;
	}
		
	private void Log(String message)
    {
        if (DEBUG_LOG_ENABLED)
        {
            Log.i(DEBUG_LOG_TAG, message);
        }
    }
	
	public native void NativeOnCreate(); 
	public native void NativeOnResume(boolean bHasFocus);
	public native void NativeOnPause();
	public native void NativeOnStop();
	public native void NativeOnWindowFocusChanged(boolean bHasFocus);
	public native void NativeOnLowMemory();
	public native void NativeOnOrientationChanged();
	public native void NativeOsExit();
	public native int NativeGetExitCode();

	/**
	 * Looks up and starts the helper by reflection, so the app runs without it; any exception,
	 * including a missing class, is logged and ignored.
	 */
	private void initEAThread() {
		try {
			Class<?> cls = Class.forName("com.ea.EAThread.EAThread");
			Method m = cls.getMethod("Init");

			m.invoke(null);
		} catch (Exception e) {

			Log("Unable to initialize EAThread using reflexion.");
			e.printStackTrace();
		}

	}

	/**
	 * EAThread has no shutdown step here.
	 */
	private void shutdownEAThread() {
	}

	private void initEAIO() {
		try {
			Class<?> cls = Class.forName("com.ea.EAIO.EAIO");
			Method m = cls.getMethod("Startup", Activity.class);

			m.invoke(null, this);

		}catch (Exception e) {

			Log("Unable to initialize EAIO using reflexion.");
			e.printStackTrace();
		}

	}

	private void shutdownEAIO() {
		try {
			Class<?> cls = Class.forName("com.ea.EAIO.EAIO");
			Method m = cls.getMethod("Shutdown");

			m.invoke(null);
		} catch (Exception e) {

			Log("Exception: Unable to shutdown EAIO using reflexion.");
			e.printStackTrace();
		}

	}

	private void initEAMIO() {
		try {
			Class<?> cls = Class.forName("com.ea.EAMIO.StorageDirectory");
			Method m = cls.getMethod("Startup", Activity.class);
			m.invoke(null, this);

		}catch (Exception e) {
			Log("Exception: Unable to initialize EAMIO using reflexion.");
			e.printStackTrace();
		}
	}

	private void shutdownEAMIO() {
		try {
			Class<?> cls = Class.forName("com.ea.EAMIO.StorageDirectory");
			Method m = cls.getMethod("Shutdown");
			
			m.invoke(null);
		} catch (Exception e) {

			Log("Exception: Unable to shutdown EAMIO using reflexion.");
			e.printStackTrace();
		}

	}
}
