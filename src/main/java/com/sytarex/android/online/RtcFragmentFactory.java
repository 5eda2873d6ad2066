/*
 * Maps a conversation type string to a new call fragment, one new instance per call.
 */
package com.sytarex.android.online;

/**
 * Makes the call fragment for a conversation type (IOnlineDefines' TYPE_*_CONVERSATION).
 */
public class RtcFragmentFactory {

    /**
     * Null for a type without a call fragment.
     */
    public static BaseRtcFragment getRtcFragment(String type) {
        // The constants are the receivers of equals, so a null type falls through to null instead
        // of throwing.
        if (IOnlineDefines.TYPE_AUDIO_CONVERSATION.equals(type)) {
            return new AudioRtcFragment();
        }
        if (IOnlineDefines.TYPE_VIDEO_CONVERSATION.equals(type)) {
            return new VideoRtcFragment();
        }
        return null;
    }
}
