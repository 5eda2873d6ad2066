/*
 * Incoming message carrying an action name and an offer SDP.
 */
package com.sytarex.android.apprtc.model;

public class DirectOffer {
    String action;
    public SDP    offer;
}
