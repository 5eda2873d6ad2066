package com.sytarex.android.online;

/**
 * Makes the call fragment for a conversation type (IOnlineDefines' TYPE_*_CONVERSATION).
 */
public class RtcFragmentFractory {

    /**
     * Null for a type without a call fragment; there is no video call fragment yet.
     */
    public static BaseRtcFragment getRtcFragment(String type) {
        if (IOnlineDefines.TYPE_AUDIO_CONVERSATION.equals(type)) {
            return new AudioRtcFragment();
        }
        return null;
    }
}
