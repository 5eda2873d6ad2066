/*
 * Outgoing answer message that bundles room, user and SDP answer text. role is never assigned in
 * this class, so Gson's default null handling leaves it out of the JSON.
 */
package com.sytarex.android.apprtc.model;

import com.sytarex.android.model.User;

/**
 * ********************** 提交音视频流答案给服务器 ********************
 */
public class MediaAnswer extends BaseModel {
    private String   role;
    private String   action = "meidaAnswer";
    private RoomInfo roomInfo;
    private User userInfo;
    private String sdpAnswer;

    public MediaAnswer(RoomInfo roomInfo, User userInfo, String answer) {
        this.roomInfo = roomInfo;
        this.userInfo = userInfo;
        this.sdpAnswer = answer;
    }

    public String getSdpAnswer() {
        return sdpAnswer;
    }
}
