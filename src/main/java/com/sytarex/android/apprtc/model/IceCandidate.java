/*
 * Carries a WebRTC ICE candidate both ways: setCandidate copies a library candidate into the
 * nested plain Candidate, so Gson can write it beside room and user data. After parsing,
 * getIceCandidate rebuilds a library candidate from those nested fields.
 */
package com.sytarex.android.apprtc.model;

import com.sytarex.android.model.User;

/**
 * ******************** 通知服务器准备接受对方音视频流 ***********************
 */
public class IceCandidate extends BaseModel {
    private Candidate    candidate;
    private RoomInfo     roomInfo;
    private String       action = "iceCandidate";
    private User    userInfo;

    public IceCandidate() {

    }

    public void setCandidate(org.webrtc.IceCandidate candidate) {
        this.candidate = new Candidate();
        this.candidate.candidate = candidate.sdp;
        this.candidate.sdpMid = candidate.sdpMid;
        this.candidate.sdpMLineIndex = candidate.sdpMLineIndex;
    }

    public void setRoomInfo(RoomInfo roomInfo) {
        this.roomInfo = roomInfo;
    }

    public void setUserInfo(User userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Requires candidate to be set, either by setCandidate or by parsing, because its fields are
     * read directly.
     */
    public org.webrtc.IceCandidate getIceCandidate() {
        return new org.webrtc.IceCandidate(
                candidate.sdpMid,
                candidate.sdpMLineIndex,
                candidate.candidate);
    }

    /**
     * The field names here are the JSON keys Gson reads and writes, so renaming them changes the
     * wire format.
     */
    public class Candidate {

        String candidate;
        int    sdpMLineIndex;
        String sdpMid;

        public String getSdp() {
            return candidate;
        }

    }
}
