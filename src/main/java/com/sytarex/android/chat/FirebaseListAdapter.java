/*
 * Mirrors a Firebase query's children into two parallel lists, keys and decoded models, and serves
 * them to an Android list view. The listener registered in the constructor updates both lists on
 * every child event and then calls notifyDataSetChanged. insertAfter places each key after its
 * previous sibling's key, which is how the query's order is kept.
 */
package com.sytarex.android.chat;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over the children of a Firebase query, kept in the query's order as children are
 * added, changed, moved and removed. Subclasses fill each row in populateView.
 */
public abstract class FirebaseListAdapter<T> extends BaseAdapter {
    private static final String LOG_TAG = "FirebaseListAdapter";

    private final Class<T> mModelClass;
    private final int mLayout;
    private final LayoutInflater mInflater;
    /**
     * mModels and mKeys always change together, so index i of one belongs to index i of the other.
     */
    private final List<T> mModels = new ArrayList<T>();
    private final List<String> mKeys = new ArrayList<String>();

    public FirebaseListAdapter(Query ref, Class<T> modelClass, int layout, Activity activity) {
        mModelClass = modelClass;
        mLayout = layout;
        mInflater = activity.getLayoutInflater();
        ref.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                insertAfter(previousChildName, snapshot.getKey(), snapshot.getValue(mModelClass));
                notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                // A change for a key not in the list is ignored rather than added.
                int index = mKeys.indexOf(snapshot.getKey());
                if (index >= 0) {
                    mModels.set(index, snapshot.getValue(mModelClass));
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                int index = mKeys.indexOf(snapshot.getKey());
                if (index >= 0) {
                    mKeys.remove(index);
                    mModels.remove(index);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                // A move removes the child if present and reinserts it after its new previous
                // sibling; an unknown key is simply inserted, as on an add.
                int index = mKeys.indexOf(snapshot.getKey());
                if (index >= 0) {
                    mKeys.remove(index);
                    mModels.remove(index);
                }
                insertAfter(previousChildName, snapshot.getKey(), snapshot.getValue(mModelClass));
                notifyDataSetChanged();
            }

            @Override
            public void onCancelled(FirebaseError error) {
                // Cancellation only logs; the rows already held stay, and no further events update
                // them.
                Log.e(LOG_TAG, "Listening was cancelled: " + error.getMessage());
            }
        });
    }

    /**
     * A null previous key puts the child first; an unknown one puts it last.
     */
    private void insertAfter(String previousKey, String key, T model) {
        int index;
        // Worked example: with keys a, b, c, a previous key of b gives index 2 and the list a, b,
        // key, c. A previous key of z, which is absent, gives index 3 and appends. A null previous
        // key gives index 0.
        if (previousKey == null) {
            index = 0;
        } else {
            int previous = mKeys.indexOf(previousKey);
            index = previous >= 0 ? previous + 1 : mKeys.size();
        }
        mKeys.add(index, key);
        mModels.add(index, model);
    }

    @Override
    public int getCount() {
        return mModels.size();
    }

    @Override
    public T getItem(int position) {
        return mModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it moves with the row when children are inserted or removed
        // above it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(mLayout, parent, false);
        }
        populateView(view, mModels.get(position));
        return view;
    }

    /**
     * Fills a row, which may be a recycled one, with the model's data.
     */
    protected abstract void populateView(View view, T model);
}
