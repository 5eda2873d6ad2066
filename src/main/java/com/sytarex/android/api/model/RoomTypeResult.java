package com.sytarex.android.api.model;

import java.io.Serializable;

public class RoomTypeResult extends ResponseResult {
    public RoomType data;

    /**
     * Non-static inner class, so every instance keeps a reference to its enclosing RoomTypeResult.
     * That reference is part of what Java serialization writes.
     */
    public class RoomType implements Serializable
    {
        /**
         *        Whether to access this room with password.
         */
        public boolean password_required;

        /**
         *        Room type.
         */
        public String room_type;
        
        /**
         *        Room name.
         */
        public String room_name;
        
        /**
         *        interview room category.
         */
        public String category;
    }
}
