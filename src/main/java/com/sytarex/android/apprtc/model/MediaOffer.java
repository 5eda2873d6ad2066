/*
 * Outgoing offer message. The constructor wraps the raw SDP text and its type in an SDP object, so
 * the JSON nests them under sdpOffer next to roomInfo, userInfo and the action.
 */
package com.sytarex.android.apprtc.model;

import com.sytarex.android.model.User;

/**
 * **************** 提交音视频流提议给服务器 ****************
 */
public class MediaOffer extends BaseModel {
    private RoomInfo           roomInfo;
    private User          userInfo;
    private String             action = "mediaOffer";
    private SDP                sdpOffer;

    public MediaOffer(RoomInfo roomInfo, User user, String type, String sdpOffer) {
        this.roomInfo = roomInfo;
        this.userInfo = user;
        this.sdpOffer = new SDP();
        this.sdpOffer.type = type;
        this.sdpOffer.sdp = sdpOffer;
    }

}
