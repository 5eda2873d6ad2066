/*
 * Shows an offline interview's company, position, job description and requirements. On confirm, it
 * hands the same interview to the tip screen and closes itself.
 */
package com.sytarex.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sytarex.android.model.OfflineInterview;

public class JobDescriptionAtivity extends OfflineBackConfirmActivity {
    private static final String LOG_TAG = "JobDescriptionActivity";

    private TextView mCompany;
    private TextView mPosition;
    private TextView mJobDescription;
    private TextView mJobRequirement;

    private OfflineInterview mInterview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The starting intent must carry a serialized interview under extra_interview.
        mInterview = (OfflineInterview) getIntent().getSerializableExtra(
                "extra_interview");

        setContentView(R.layout.activity_job_des);

        mCompany = (TextView) findViewById(R.id.company_name);
        mPosition = (TextView) findViewById(R.id.position);
        mJobDescription = (TextView) findViewById(R.id.job_description);
        mJobRequirement = (TextView) findViewById(R.id.position_requeirement);

        mCompany.setText(mInterview.getCompany().getName());
        mPosition.setText(mInterview.getPosition());
        String des = mInterview.getDescription();
        // Null or empty text shows the empty placeholder string instead of a blank field.
        if(TextUtils.isEmpty(des)) des = getString(R.string.empty);
        String require = mInterview.getRequirement();
        if(TextUtils.isEmpty(require)) require = getString(R.string.empty);
        mJobDescription.setText(des);
        mJobRequirement.setText(require);
    }

    public void onClick(View v){
        switch (v.getId()) {
        case R.id.confirm:
            Intent intent = new Intent(this, OfflineTipActivity.class);
            // Passes the interview on under the same key this screen read it from.
            intent.putExtra("extra_interview", mInterview);
            startActivity(intent);
            // Finishing takes this screen off the back stack, so pressing back on the tip screen
            // skips it.
            finish();
            break;

        default:
            break;
        }
    }
}
