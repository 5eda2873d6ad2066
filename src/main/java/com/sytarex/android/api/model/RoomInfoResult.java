/*
 * Room response carrying a RoomInfo as data, next to code and message.
 */
package com.sytarex.android.api.model;

import com.sytarex.android.apprtc.model.RoomInfo;

public class RoomInfoResult extends ResponseResult {
    public RoomInfo data;
}
