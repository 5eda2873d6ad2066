// Stand-in for the umeng feedback SDK: a conversation kept on the device in SharedPreferences, as a JSON list.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one conversation's messages in private SharedPreferences as a JSON array of content and
 * created_at, under "conversation_" plus the id. load starts with no messages when the entry is
 * missing, and keeps only the messages read before a bad item. addUserReply rewrites the whole
 * array with a synchronous commit.
 */
public class Conversation {
    private static final String LOG_TAG = "Conversation";
    private static final String PREFS_NAME = "umeng_feedback";
    private static final String KEY_PREFIX = "conversation_";

    private final Context mContext;
    private final String mId;
    private final List<Reply> mReplies = new ArrayList<Reply>();

    private Conversation(Context context, String id) {
        mContext = context;
        mId = id;
    }

    public static Conversation load(Context context, String id) {
        Conversation conversation = new Conversation(context, id);
        String json = prefs(context).getString(KEY_PREFIX + id, null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    conversation.mReplies.add(new Reply(item.getString("content"), item.getLong("created_at")));
                }
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Unreadable conversation " + id, e);
            }
        }
        return conversation;
    }

    /**
     * Where the SDK keeps its conversations on the device.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getId() {
        return mId;
    }

    public List<Reply> getReplyList() {
        return mReplies;
    }

    public void addUserReply(String content) {
        mReplies.add(new Reply(content, System.currentTimeMillis()));
        save();
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (Reply reply : mReplies) {
                JSONObject item = new JSONObject();
                item.put("content", reply.getContent());
                item.put("created_at", reply.getCreatedAt());
                array.put(item);
            }
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Cannot store conversation " + mId, e);
            return;
        }
        prefs(mContext).edit().putString(KEY_PREFIX + mId, array.toString()).commit();
    }
}
