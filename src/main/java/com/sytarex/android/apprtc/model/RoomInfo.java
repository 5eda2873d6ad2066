/*
 * Serializable holder of one room name, fixed at construction; the class has no getter or setter.
 */
package com.sytarex.android.apprtc.model;

import java.io.Serializable;

/**
 * The room a signaling message is about; sent inside enterRoom, mediaOffer, mediaAnswer and
 * iceCandidate, and returned by /mobile/room_info.
 */
public class RoomInfo implements Serializable {
    private String roomName;

    public RoomInfo(String roomName) {
        this.roomName = roomName;
    }
}
