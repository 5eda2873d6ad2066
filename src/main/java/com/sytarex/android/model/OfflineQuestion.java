/*
 * Serializable interview question with an ID, title, one-based index, answer time and status. The
 * prepare time is fixed at 30 seconds.
 */
package com.sytarex.android.model;

import java.io.Serializable;

public class OfflineQuestion implements Serializable {
    private  long      mPrepareTime = 30 * 1000;//ms 默认就是30s
    private  String                   interview_id;
    private  String                   type;
    private  String                   id;
    private  String                   title;
    /**
     * One-based; OfflineInterview.getQuestion subtracts one when matching a zero-based request.
     */
    private  int                      index;
    /**
     * Kept in seconds: setAnswerTime stores the raw value and getAnswerTime converts it.
     */
    private  long                     expire_time;
    private  Answer                   answer;
    private  String                   status;

    public String getID() {
        return id;
    }

    public void setID(String ID) {
        this.id = ID;
    }

    public String getInterviewID() {
        return interview_id;
    }

    public long getPrepareTime() {
        return mPrepareTime;
    }

    public void setAnswerTime(long time) {
        this.expire_time = time;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setStatus(String status) {

    }

    /**
     * Converts seconds to milliseconds; for example, 180 becomes 180,000 ms.
     */
    public long getAnswerTime() {
        return expire_time * 1000;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getIndex() {
        return index;
    }

    public String getStatus() {
        return status;
    }
}
