package com.sytarex.android.api.model;

public class CreateTempRoom extends ResponseResult {
    
    public TempRoomInfo data;
    
    /**
     * Non-static inner class: each instance needs an enclosing CreateTempRoom.
     */
    public class TempRoomInfo {
        /**
         *         Name of the interview room
         */
        public String room_name;
    }
}
