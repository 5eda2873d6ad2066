// Stand-in for the umeng feedback SDK's conversation fragment: lists the conversation's messages and sends new
// ones, which are kept on the device. Its views are the app's umeng_fb_* layouts, found by name.
package com.umeng.fb.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.util.Res;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows one conversation's messages in a list and appends the ones the user types; they are only
 * stored on the device, and nothing here sends them anywhere. newInstance puts the conversation id
 * in the arguments, and onCreateView loads the conversation from it and finds each view by
 * resource name through Res. The adapter reads the conversation's live reply list. onClick needs
 * the fields that onCreateView sets, and ignores input that is blank after trimming.
 */
public class FeedbackFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_CONVERSATION_ID = "conversation_id";

    private Conversation mConversation;
    private ListView mReplyList;
    private EditText mInput;
    private ReplyAdapter mAdapter;

    public static FeedbackFragment newInstance(String conversationId) {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CONVERSATION_ID, conversationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        View view = inflater.inflate(Res.get(context, "layout", "umeng_fb_fragment"), container, false);
        mReplyList = view.findViewById(Res.get(context, "id", "umeng_fb_reply_list"));
        mInput = view.findViewById(Res.get(context, "id", "umeng_fb_send_content"));
        view.findViewById(Res.get(context, "id", "umeng_fb_send_btn")).setOnClickListener(this);

        mConversation = Conversation.load(context, getArguments().getString(ARG_CONVERSATION_ID));
        mAdapter = new ReplyAdapter(inflater);
        mReplyList.setAdapter(mAdapter);
        scrollToLast();
        return view;
    }

    /**
     * Reads the conversation again from the device and shows it.
     */
    public void refresh() {
        if (mConversation == null) {
            return;
        }
        mConversation = Conversation.load(getActivity(), mConversation.getId());
        mAdapter.notifyDataSetChanged();
        scrollToLast();
    }

    @Override
    public void onClick(View v) {
        String content = mInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            return;
        }
        mConversation.addUserReply(content);
        mInput.setText("");
        mAdapter.notifyDataSetChanged();
        scrollToLast();
    }

    private void scrollToLast() {
        if (mAdapter.getCount() > 0) {
            mReplyList.setSelection(mAdapter.getCount() - 1);
        }
    }

    private class ReplyAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        ReplyAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mConversation.getReplyList().size();
        }

        @Override
        public Reply getItem(int position) {
            return mConversation.getReplyList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(Res.get(context, "layout", "umeng_fb_reply_item_text"), parent, false);
            }
            Reply reply = getItem(position);
            ((TextView) view.findViewById(Res.get(context, "id", "umeng_fb_reply_content"))).setText(reply.getContent());
            ((TextView) view.findViewById(Res.get(context, "id", "umeng_fb_reply_date")))
                    .setText(mDateFormat.format(new Date(reply.getCreatedAt())));
            return view;
        }
    }
}
