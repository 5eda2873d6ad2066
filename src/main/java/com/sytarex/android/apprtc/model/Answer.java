/*
 * Holds an SDP answer string read from a signaling message.
 */
package com.sytarex.android.apprtc.model;

public class Answer {
    String action;
    String answer;

    public String getSdpAnswer() {
        return answer;
    }

}
