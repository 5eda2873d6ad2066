// Stand-in for the umeng feedback SDK's agent: one default conversation per device, kept on the device.
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;

import java.util.UUID;

public class FeedbackAgent {
    private static final String KEY_DEFAULT_CONVERSATION = "default_conversation";

    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The device's conversation; its id is made on first use and kept.
     */
    public Conversation getDefaultConversation() {
        SharedPreferences prefs = Conversation.prefs(mContext);
        String id = prefs.getString(KEY_DEFAULT_CONVERSATION, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEFAULT_CONVERSATION, id).commit();
        }
        return Conversation.load(mContext, id);
    }
}
