package com.sytarex.android.chat;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.firebase.client.Firebase;
import com.sytarex.android.R;
import com.sytarex.android.model.User;
import com.sytarex.android.online.IOnlineDefines;

public class ChatFragment extends Fragment implements IOnlineDefines, View.OnClickListener, IChatDefines {

    private String mUsername;
    private String mUserID;
    private String mRoomID;

    private Firebase           mFirebaseRef;
    private Handler            mActionHandler = new Handler();
    private User               mUser;
    private Button             mSend;
    private EditText           mInputArea;
    private ListView           mChatList;
    private ChatListAdapter    mChatListAdapter;
    /**
     * The scroll is posted with a 10 ms delay, so it runs after the change notification has been
     * handled rather than inside the callback. The count check keeps an empty list from scrolling
     * to position -1.
     */
    private DataSetObserver mChatObserver     = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            mActionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mChatListAdapter.getCount() > 0) {
                        mChatList.smoothScrollToPosition(
                                mChatListAdapter.getCount() - 1);
                    }
                }
            }, 10);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_chat, null);
        mSend = (Button) view.findViewById(R.id.send);
        mInputArea = (EditText) view.findViewById(R.id.input);
        mChatList = (ListView) view.findViewById(android.R.id.list);
        mChatList.addFooterView(new View(getActivity()));
        mSend.setOnClickListener(this);
        Intent intent = getActivity().getIntent();
        mRoomID = intent.getStringExtra("EXTRA_ROOMID");
        // The room ID chosen by the caller selects which child of the chat root this fragment
        // reads and writes.
        mFirebaseRef = new Firebase(URI_FIRE_BASE_CHAT).child(mRoomID);
        mFirebaseRef.limitToFirst(1);
        mUser = (User) intent.getSerializableExtra("EXTRA_USER");
        // Without EXTRA_USER, name and ID stay null. The adapter then treats a message as the
        // user's own only when its name is also null, because TextUtils.equals(null, null) is
        // true.
        if (null != mUser) {
            mUsername = mUser.getName();
            mUserID = mUser.getID();
        }
        mChatListAdapter = new ChatListAdapter(mFirebaseRef, getActivity(), mUsername);
        mChatList.setAdapter(mChatListAdapter);
        mChatListAdapter.registerDataSetObserver(mChatObserver);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send:
                sendMessage();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // removeValue deletes every message stored under this room, so the chat history does not
        // outlive the fragment stopping.
        mFirebaseRef.removeValue();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mChatListAdapter.unregisterDataSetObserver(mChatObserver);
    }

    private void sendMessage() {
        String input = mInputArea.getText().toString();
        // Empty input is ignored, but whitespace-only text is still sent.
        if (!input.equals("")) {
            // Create our 'model', a Chat object
            Chat chat = new Chat(input, mUserID, mUsername);
            // Create a new, auto-generated child of that chat location, and save our chat data there
            mFirebaseRef.push().setValue(chat);
            // The input is cleared only after the push is issued, so a rejected empty input leaves
            // the field untouched.
            mInputArea.setText("");
        }
    }


}
