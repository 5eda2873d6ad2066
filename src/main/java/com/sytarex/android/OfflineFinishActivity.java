/*
 * Shows the end of an offline interview and offers two ways out: opening the transfer screen for
 * the same interview, or simply closing.
 */
package com.sytarex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sytarex.android.model.OfflineInterview;

public class OfflineFinishActivity extends BaseActivity {

    private OfflineInterview mInterview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_finish);
        setTitle(getString(R.string.interview_finished));
        mInterview = (OfflineInterview) getIntent().getSerializableExtra(
                "extra_interview");
        // Sample interviews upload nothing, so the transfer entry and its divider are hidden.
        if (mInterview.isSample()) {
            findViewById(R.id.view_trans).setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
        }

    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_trans:
                // The interview is passed on under the same extra key the other interview screens
                // use, and this screen closes.
                Intent intent = new Intent(this, OfflineTransActivity.class);
                intent.putExtra("extra_interview", mInterview);
                startActivity(intent);
                finish();
                break;
            case R.id.finish:
                finish();
                break;
            default:
                break;
        }
    }

}
