/*
 * Request announcing that a user enters a room; Gson writes roomInfo, the fixed "enterRoom" action
 * and userInfo as JSON.
 */
package com.sytarex.android.apprtc.model;

import com.sytarex.android.model.User;

public class EnterRoom extends BaseModel {
    private RoomInfo    roomInfo;
    private String      action    = "enterRoom";
    private User   userInfo;

    public EnterRoom(RoomInfo roomInfo, User userInfo) {
        this.roomInfo = roomInfo;
        this.userInfo = userInfo;
    }

    public User getUserInfo() {
        return userInfo;
    }
}
