/*
 * Shows the introduction for the received interview: a welcome line, the question count and the
 * estimated time in minutes. The privacy link opens a web view. Agreeing forwards the same
 * interview to OfflineReadyActivity and closes this screen.
 */
package com.sytarex.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.sytarex.android.model.OfflineInterview;

public class OfflineIntroduceActivity extends OfflineBackConfirmActivity {

	private OfflineInterview mInterview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "extra_interview" extra must be present, because initViews dereferences the
		// interview straight away.
		mInterview = (OfflineInterview) getIntent().getSerializableExtra("extra_interview");
		initViews();
	}
	
	private void initViews() {
		setTitle(R.string.interview_introduce);
		setContentView(R.layout.activity_offline_contains); 
		TextView welcome = (TextView) findViewById(R.id.introduce_text);
		// welcome_title is filled with the interviewee's name, the position and the company, then
		// parsed as HTML so markup in the string resource renders.
		welcome.setText(Html.fromHtml(getString(R.string.welcome_title, 
				mInterview.getInterviewee().getName(), mInterview.getPosition(),
				mInterview.getCompany().getName())));
		TextView questionCount = (TextView) findViewById(R.id.guide_question_des);
		questionCount.setText(getString(R.string.des_question_count, 
				String.valueOf(mInterview.getQuestionTemplate().getTotalNumber())));
		TextView timeCost = (TextView) findViewById(R.id.guide_time_des);
		// total time is in milliseconds
		long minutes = Math.round(mInterview.getQuestionTemplate().getTotalTime() / 60000.0);
		timeCost.setText(getString(R.string.des_time_cost, String.valueOf(minutes)));
	}

	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.announce:
			showAnnounce();
			break;
		case R.id.agree:
			intent = new Intent(this, OfflineReadyActivity.class);
			intent.putExtra("extra_interview", mInterview);
			startActivity(intent);
			// Because this screen finishes, pressing back on the ready screen does not return to
			// the introduction.
			finish();
			break;
		default:
			break;
		}
	}
	
	private void showAnnounce() {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("extra_url", "http://help.app.example/privacy.html");
		startActivity(intent);
	}
	
}
