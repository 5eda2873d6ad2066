/*
 * In-memory interview entry with a random UUID, corporation, title and status. toString joins
 * corporation, title and a fixed suffix.
 */
package com.sytarex.android.model;

import java.util.UUID;

public class Interview {
    private UUID mId;
    private String mTitle;
    private String mCorporation;
    private InterviewStatus mStatus;

    public Interview() {
        this.mId = UUID.randomUUID();
    }

    public Interview(String corp, String title, int status) {

        this.mId = UUID.randomUUID();
        this.mCorporation = corp;
        this.mTitle = title;
        // A status code with no matching constant maps to null, because the lookup knows only
        // codes 0 and 1.
        this.mStatus = InterviewStatus.getInstanceFromCodeValue(status);
    }

    public UUID getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public InterviewStatus getStatus() {
        return mStatus;
    }

    public void setStatus(InterviewStatus status) {
        this.mStatus = status;
    }

    public String getCorporation() {
        return mCorporation;
    }

    public void setCorporation(String Corporation) {
        mCorporation = Corporation;
    }

    @Override
    public String toString() {
        // Strings are concatenated directly, so corp "A" and title "B" give "AB" followed by the
        // suffix; a null field prints as "null".
        return mCorporation + mTitle + "面试";
    }
}
