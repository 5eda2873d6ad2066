// Stand-in for the umeng feedback SDK: one message of a conversation.
package com.umeng.fb.model;

public class Reply {
    private final String mContent;
    private final long mCreatedAt;

    public Reply(String content, long createdAt) {
        mContent = content;
        mCreatedAt = createdAt;
    }

    public String getContent() {
        return mContent;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }
}
