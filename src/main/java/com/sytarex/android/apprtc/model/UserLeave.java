/*
 * Notice that a user left a room. getLeaveUser reads leaveUser from the nested user_info, which
 * must be present.
 */
package com.sytarex.android.apprtc.model;

import com.sytarex.android.model.User;

import java.util.ArrayList;

public class UserLeave extends BaseModel {
    String action = "userLeave";
    LeaveInfo user_info;


    public User getLeaveUser() {
        return user_info.leaveUser;
    }

    public class LeaveInfo {
        User leaveUser;
        String           uid;
        ArrayList<User> list;
    }
}
