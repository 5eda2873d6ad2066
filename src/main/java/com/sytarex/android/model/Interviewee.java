/*
 * Serializable candidate holding a name, email and mobile number, plus a lazily created shared
 * sample candidate.
 */
package com.sytarex.android.model;

import java.io.Serializable;

public class Interviewee implements Serializable {
    private static Interviewee sInstance;

    public String getName() {
        // Replaces a null name with an empty string, so this getter never returns null; as a side
        // effect, the field itself is changed.
        if (name == null) {
            name = "";
        }
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    private String name;// 被面试人的名字
    private String email;// 被面试人邮箱
    private String mobile;// 被面试人电话


    public void setName(String name) {
        this.name = name;
    }

    /**
     * The sample is built once and later calls return the same object, so calling setName on it
     * changes the sample everywhere it is used.
     */
    public static Interviewee getDefaultInterviewee() {
        if (sInstance == null) {
            sInstance = new Interviewee();
            sInstance.setName("Sample condidate");
        }
        return sInstance;
    }
}
