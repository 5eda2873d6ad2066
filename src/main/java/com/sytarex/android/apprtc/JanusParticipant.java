/*
 * Mutable holder of a participant's numeric id, display name and muted flag; nothing in it checks
 * or links the values.
 */
package com.sytarex.android.apprtc;

/**
 * One participant of a Janus audiobridge room, as the room reports it.
 */
public class JanusParticipant {
    private long mID;
    private String mName;
    private boolean mMuted;

    public long getID() {
        return mID;
    }

    public void setID(long id) {
        mID = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void setMuted(boolean muted) {
        mMuted = muted;
    }
}
