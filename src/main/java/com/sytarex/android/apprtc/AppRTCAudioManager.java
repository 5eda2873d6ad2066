/*
 * init records the current mode, speakerphone and mute state before changing them, and close
 * writes those saved values back and gives up audio focus. mInitialized makes both calls
 * idempotent, so a second init keeps the first saved state and close before init does nothing.
 */
package com.sytarex.android.apprtc;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Puts the device's audio into call mode for the length of a call: voice-call focus, in
 * communication mode, the loudspeaker unless a wired headset is plugged in, the microphone on.
 * close() puts back what init() found.
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";
    private final Runnable mOnStateChangeListener;
    private final AudioManager mAudioManager;
    private boolean mInitialized = false;
    /**
     * Meaningful only between init and close; the defaults are never written back, because close
     * returns early before init.
     */
    private int mSavedAudioMode = AudioManager.MODE_INVALID;
    private boolean mSavedIsSpeakerPhoneOn = false;
    private boolean mSavedIsMicrophoneMute = false;

    private AppRTCAudioManager(Context context, Runnable deviceStateChangeListener) {
        mOnStateChangeListener = deviceStateChangeListener;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The listener runs, on the caller's thread, when init() has set the audio routing; nothing
     * else changes it.
     */
    public static AppRTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
        return new AppRTCAudioManager(context, deviceStateChangeListener);
    }

    public void init() {
        Log.d(TAG, "init");
        if (mInitialized) {
            return;
        }
        mSavedAudioMode = mAudioManager.getMode();
        mSavedIsSpeakerPhoneOn = mAudioManager.isSpeakerphoneOn();
        mSavedIsMicrophoneMute = mAudioManager.isMicrophoneMute();
        // Focus is requested with no change listener, and close abandons it with the same null.
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Uses the loudspeaker only without a wired headset, so with one plugged in the call stays
        // on the headset.
        mAudioManager.setSpeakerphoneOn(!mAudioManager.isWiredHeadsetOn());
        mAudioManager.setMicrophoneMute(false);
        mInitialized = true;
        // Runs after mInitialized is set, so the listener sees the call routing already in place.
        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.run();
        }
    }

    public void close() {
        Log.d(TAG, "close");
        if (!mInitialized) {
            return;
        }
        mAudioManager.setSpeakerphoneOn(mSavedIsSpeakerPhoneOn);
        mAudioManager.setMicrophoneMute(mSavedIsMicrophoneMute);
        mAudioManager.setMode(mSavedAudioMode);
        mAudioManager.abandonAudioFocus(null);
        mInitialized = false;
    }
}
