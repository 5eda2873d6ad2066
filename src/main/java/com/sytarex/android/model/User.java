/*
 * Serializable bean for a user's id, name, email, img and cookie, with one getter and setter per
 * field and no checks. The id is reached through getID and setID. VideoRtcFragment reads one from
 * the launching intent's EXTRA_USER and passes it to the signaling client.
 */
package com.sytarex.android.model;

import java.io.Serializable;

/**
 * A user as the server sends it (/user/detail, the meeting messages). The cookie is kept only
 * on the device.
 */
public class User implements Serializable {
    private String id;
    private String name;
    private String email;
    private String img;// 头像地址
    private String cookie;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }
}
