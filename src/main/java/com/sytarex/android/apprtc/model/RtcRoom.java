/*
 * Server reply parsed from JSON, describing the room, the user list, the caller's own user, the
 * assigned role and any offer.
 */
package com.sytarex.android.apprtc.model;

import android.text.TextUtils;

import com.sytarex.android.model.User;

import java.util.List;

/**
 * ***************** 服务器返回的结果 *********************
 */
public class RtcRoom {
    /**
     * Defaults to "0", so a reply without a code field still counts as a valid room.
     */
    private String           code    = "0";
    private String           message;
    private List<User> userList;
    private String           action;
    private RoomInfo         roomInfo;
    private String           role;
    private String           sdpOffer;
    private User         self;

    public User getSelf() {
        return self;
    }

    public String getSdpOffer() {
        return sdpOffer;
    }

    public String getRole() {
        return role;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return message;
    }

    public boolean isValidRoom() {
        return TextUtils.equals(code, "0");
    }

    /**
     * True only for the exact role "answer"; TextUtils.equals returns false for a null role.
     */
    public boolean isNeedAnswer() {
        return TextUtils.equals(role, "answer");
    }

}
