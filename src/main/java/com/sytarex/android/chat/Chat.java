/*
 * One chat message stored in and read from Firebase, holding sender ID, name, image, text and a
 * millisecond timestamp.
 */
package com.sytarex.android.chat;

public class Chat {

    public long getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    /**
     * Public fields and matching getters let Firebase map the keys user_id, img, name, content and
     * time.
     */
    public String user_id;
    public String img;
    public String name;
    public String content;
    public long time;

    public Chat() {
        // Default constructor required for calls to DataSnapshot.getValue(Chat.class)
    }

    public Chat(String content, String img, String name, long time, String user_id) {
        this.content = content;
        this.img = img;
        this.name = name;
        this.time = time;
        this.user_id = user_id;
    }

    /**
     * For locally composed messages: stamps the current wall-clock time in milliseconds and a
     * fixed image name.
     */
    public Chat(String message, String userID, String userName) {
        this.content = message;
        this.user_id = userID;
        this.name = userName;
        this.time = System.currentTimeMillis();
        this.img = "adbc.jpg";
    }

    public String getUser_id() {
        return user_id;
    }

    public String getImg() {
        return img;
    }
}
