/*
 * Shows a Umeng feedback conversation inside a FeedbackFragment. It opens the conversation id
 * passed in the intent or, when there is none, the agent's default conversation. The up button and
 * any other menu item close the screen, and a new intent refreshes the existing fragment instead
 * of adding another one.
 */
package com.sytarex.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.fragment.FeedbackFragment;
import com.umeng.fb.res.e;
import com.umeng.fb.res.f;

public class ConversationActivity extends BaseFragmentActivity {

    private FeedbackFragment feedbackFragment;
    /**
     * This private field hides the inherited public LOG_TAG inside this class.
     */
    private final String LOG_TAG = ConversationActivity.class.getName();

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActionBar exists only from Honeycomb and may still return null, so both are checked
        // before up navigation is turned on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
                && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(f.a(this));
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and it is looked up there.
        if (savedInstanceState != null) {
            feedbackFragment = (FeedbackFragment) getSupportFragmentManager().findFragmentById(e.r(this));
        } else {
            String conversationId = getIntent().getStringExtra(
                    "conversation_id");
            // Falls back to the agent's default conversation when the intent carries no
            // conversation_id extra.
            if (conversationId == null) {
                FeedbackAgent agent = new FeedbackAgent(this);
                conversationId = agent.getDefaultConversation().getId();
            }

            feedbackFragment = FeedbackFragment.newInstance(conversationId);
            // The same container id, e.r(this), is used here and in the lookup above, so the two
            // must match.
            getSupportFragmentManager().beginTransaction()
                    .add(e.r(this), feedbackFragment).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only reloads the fragment; the extras of the new intent are not read.
        feedbackFragment.refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so no options are added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every item, including the up button, closes the screen.
        finish();
        return true;
    }
}
