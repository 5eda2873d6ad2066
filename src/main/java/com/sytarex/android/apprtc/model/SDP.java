/*
 * Session description pair, a type label plus SDP text, nested in signaling messages.
 */
package com.sytarex.android.apprtc.model;

public class SDP {
    String type;
    public String sdp;

}
