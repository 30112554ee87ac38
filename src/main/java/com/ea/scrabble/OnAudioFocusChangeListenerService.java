/*
 * A bound service that keeps the system AudioManager and reports whether audio is playing, with an
 * in-call mode counted as playing. Its binder hands back the service instance itself, so a client
 * in the same process can call isMusicActive directly. Audio focus changes that reach its listener
 * method are only logged, under the ScrabbleAudio tag.
 */
package com.ea.scrabble;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class OnAudioFocusChangeListenerService extends Service implements AudioManager.OnAudioFocusChangeListener {

    private final IBinder mBinder = new AudioFocusListenerBinder();
    private AudioManager mAudioManager;

    @Override
    public void onCreate() {
        Log("Creating OnAudioFocusChangeListener as background service.");
        // The manager is fetched once here; until onCreate runs, isMusicActive reports false
        // because the field is still null.
        mAudioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log("Stoppng OnAudioFocusChangeListener as background service.");
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log("Audio Focus AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log("Audio Focus AUDIOFOCUS_LOSS");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log("Audio Focus AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            default:
                // Any other focus code, such as a transient loss that may duck, is logged as its
                // raw integer.
                Log("Audio Focus " + focusChange);
                break;
        }
    }

    public boolean isMusicActive() {
        boolean isActive = false;
        if(mAudioManager != null) {
            // A phone call counts as active audio even when no music stream is playing.
            isActive = mAudioManager.isMusicActive() || mAudioManager.getMode() == AudioManager.MODE_IN_CALL;
        }
        return isActive;
    }

    /**
     * Returns the outer service object rather than a remote proxy, so callers can invoke its
     * methods directly.
     */
    public class AudioFocusListenerBinder extends Binder {
        OnAudioFocusChangeListenerService getService() {
            return OnAudioFocusChangeListenerService.this;
        }
    }

    public static void Log(String message) {
        Log.d("ScrabbleAudio", message);
    }

    public static void Log(String message, Throwable t) {
        Log.e("ScrabbleAudio", message, t);
    }
}
