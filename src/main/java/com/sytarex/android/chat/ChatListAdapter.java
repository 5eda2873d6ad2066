/*
 * Binds Chat records from a Firebase query to item_chat rows, passing the query, Chat class and
 * layout to FirebaseListAdapter. populateView then fills each row, showing the message in either
 * the self or the peer bubble.
 */
package com.sytarex.android.chat;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.firebase.client.Query;
import com.sytarex.android.R;

public class ChatListAdapter extends FirebaseListAdapter<Chat> {

    /**
     * Caches a row's views in its tag, so rebinding a recycled row skips the findViewById lookups.
     */
    class ViewHolder {

        TextView peerText;
        TextView selfText;
        View     selfContainer;
        View     peerContainer;
    }

    private String mUsername;

    public ChatListAdapter(Query ref, Activity activity, String name) {
        super(ref, Chat.class, R.layout.item_chat, activity);
        this.mUsername = name;
    }

    @Override
    protected void populateView(View view, Chat chat) {
        ViewHolder holder = null;
        if (view.getTag() == null) {
            holder = new ViewHolder();
            holder.peerContainer = view.findViewById(R.id.peer_container);
            holder.selfContainer = view.findViewById(R.id.self_container);
            holder.peerText = (TextView) view.findViewById(R.id.des_peer);
            holder.selfText = (TextView) view.findViewById(R.id.des_self);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // A message counts as the user's own when its display name matches; user IDs are not
        // compared, so two users with the same name both appear as self. Exactly one container is
        // made visible on each bind, so a recycled row never shows the other side's old bubble.
        if (TextUtils.equals(mUsername, chat.getName())) {
            holder.selfText.setText(chat.getContent());
            holder.selfContainer.setVisibility(View.VISIBLE);
            holder.peerContainer.setVisibility(View.GONE);
        } else {
            holder.peerText.setText(chat.getContent());
            holder.peerContainer.setVisibility(View.VISIBLE);
            holder.selfContainer.setVisibility(View.GONE);
        }
    }

}
