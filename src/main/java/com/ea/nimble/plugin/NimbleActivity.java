package com.ea.nimble.plugin;

import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The Unity flavour of Nimble's activity: it shows the Unity player and pauses and resumes it
 * with the activity.
 */
public class NimbleActivity extends com.ea.nimble.NimbleActivity
{
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }
}
