/*
 * Sends analytics to two Kontagent sessions, a standard one and an aggregated one, so each event
 * is recorded under both API keys. Init stores the activity and calls the native setup.
 * AndroidStartSession must run after Init, because it builds both sessions from that activity. It
 * must also run before AndroidStopSession or any AndroidCustomEvent, since those call the session
 * fields directly. The custom-event overloads build the same parameter map, differing only in how
 * many st keys they add, and send that one map to both sessions.
 */
package com.ea.kontagent;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.kontagent.Kontagent;
import com.kontagent.session.ISession;

import java.util.HashMap;
import java.util.Map;

public class KontagentManager
{
    /**
     * Both session fields are assigned only in AndroidStartSession and stay null until it runs.
     */
    private ISession mStandardSession;
    private ISession mAggregatedSession;
    private Activity mActivity;
    
    /**
     * Must come before AndroidStartSession, which reads mActivity for session creation and package
     * lookup.
     */
    public void Init(Activity mainActivity)
    {
        mActivity = mainActivity;
        InitJNI();
    }
    
    public void Shutdown()
    {
        // Only drops the activity reference; the session fields keep whatever AndroidStartSession
        // assigned.
        mActivity = null;
        ShutdownJNI();
    }

    public void AndroidStartSession(String standardApiKey, String aggregatedApiKey, boolean isDebug)
    {
    	String kontagentMode = "production";
    	// A true isDebug selects the test mode string; otherwise the sessions run in production
    	// mode.
    	if(isDebug == true)
    	{
    		kontagentMode = "test";
    	}
    	
        mStandardSession = Kontagent.createSession(
            mActivity,
            standardApiKey,
            null,
            kontagentMode,
            "");
        mAggregatedSession = Kontagent.createSession(
            mActivity,
            aggregatedApiKey,
            null,
            kontagentMode,
            "");
        
        // Both sessions are started before any device information is sent to them.
        mStandardSession.start();
        mAggregatedSession.start();
        
        Map<String, String> params = new HashMap<String, String>();
        
        // Any failure while reading package info is swallowed, so device information is still
        // sent, just without the v_maj entry.
        try
        {
            PackageManager manager = mActivity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);
            
            // Add the version.
            params.put("v_maj", info.versionName);
        }
        catch (Exception e)
        {
            // We were not able to add the version.
        }
        
        // The same map instance is passed to both sessions.
        mStandardSession.sendDeviceInformation(params);
        mAggregatedSession.sendDeviceInformation(params);
    }
    
    public void AndroidStopSession()
    {
        mStandardSession.stop();
        mAggregatedSession.stop();
    }

    public void AndroidEnableDebug()
    {
        Kontagent.enableDebug();
    }

    public void AndroidDisableDebug()
    {
        Kontagent.disableDebug();
    }
            
    public void AndroidCustomEvent(String name, int value, String data)
    {
        Map<String, String> params = new HashMap<String, String>();
        // A value of -1 means no value: -1 leaves out the v key, while 5 sends v="5".
        if(value != -1)
        {
            params.put("v", String.valueOf(value));
        }
        // A null data leaves the data key out of the map.
        if(data != null)
        {
            params.put("data", data);
        }
        
        mStandardSession.customEvent(name, params);
        mAggregatedSession.customEvent(name, params);
    }
    
    public void AndroidCustomEvent(String name, int value, String data, String st1)
    {
        Map<String, String> params = new HashMap<String, String>();
        if(value != -1)
        {
            params.put("v", String.valueOf(value));
        }
        // st1 is put unconditionally, even when null, unlike data.
        params.put("st1", st1);
        if(data != null)
        {
            params.put("data", data);
        }
        
        mStandardSession.customEvent(name, params);
        mAggregatedSession.customEvent(name, params);
    }
    
    public void AndroidCustomEvent(String name, int value, String data, String st1, String st2)
    {
        Map<String, String> params = new HashMap<String, String>();
        if(value != -1)
        {
            params.put("v", String.valueOf(value));
        }
        params.put("st1", st1);
        params.put("st2", st2);
        if(data != null)
        {
            params.put("data", data);
        }
        
        mStandardSession.customEvent(name, params);
        mAggregatedSession.customEvent(name, params);
    }
    
    public void AndroidCustomEvent(String name, int value, String data, String st1, String st2, String st3)
    {
        Map<String, String> params = new HashMap<String, String>();
        if(value != -1)
        {
            params.put("v", String.valueOf(value));
        }
        params.put("st1", st1);
        params.put("st2", st2);
        params.put("st3", st3);
        if(data != null)
        {
            params.put("data", data);
        }
        
        mStandardSession.customEvent(name, params);
        mAggregatedSession.customEvent(name, params);
    }
    
    /**
     * Native counterparts called from Init and Shutdown.
     */
    private native void InitJNI();    
    private native void ShutdownJNI();
}
