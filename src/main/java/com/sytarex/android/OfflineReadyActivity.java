/*
 * Shows the screen before each question. On the first question of a real interview it first tells
 * the service to disable the invite code. The question index arrives in the intent together with
 * the interview. onClick chooses between three paths: the mobile-data confirmation dialog,
 * disableInterview, or going straight on. Both disableInterview and the dialog end in
 * afterServiceReady, whose callback calls startInterview. startInterview hands the interview and
 * the index to OfflineAnswerActivity and finishes this screen.
 */
package com.sytarex.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytarex.android.model.OfflineInterview;
import com.sytarex.android.service.ICallback;
import com.sytarex.android.service.Result;
import com.sytarex.android.service.ServiceCaller;
import com.sytarex.android.views.CustomDialog;
import com.sytarex.utils.NetworkHelpers;

public class OfflineReadyActivity extends OfflineBackConfirmActivity {
	private OfflineInterview mInterview;
	/**
	 * Zero-based index of the next question. 0, the default when the extra is absent, means
	 * nothing has been answered yet.
	 */
	private int mIndex;
	private static final int ACTION_DISABLE_INTERVIEW = 100;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_ready);
		mInterview = (OfflineInterview) getIntent().getSerializableExtra("extra_interview");
		mIndex = getIntent().getIntExtra("extra_question_index", 0);
		initViews();
	}
	
	private void initViews() {
		// With mIndex 2 and 5 questions, the title reports question 2 as complete and the
		// description shows question 3 of 5.
		setTitle(mIndex == 0 ? getString(R.string.start_interview) : getString(R.string.question_complete, 
				String.valueOf(mIndex)));
		TextView des = (TextView) findViewById(R.id.question_des);
		des.setText(getString(R.string.view_question_des, String.valueOf(mIndex + 1), 
				String.valueOf(mInterview.getQuestionTemplate().getTotalNumber())));
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.start_guide_interview:
			// Only the first question of a non-sample interview calls the service. Later questions
			// and sample interviews go straight to the answer screen.
			if (mIndex == 0 && !mInterview.isSample()) {
				// On a mobile connection the user must confirm first. Other connections skip the
				// dialog.
				if (NetworkHelpers.isMobile(this)) {
					showUploadConfirm();
				} else {
					disableInterview();
				} 
			} else {
				startInterview();
			}
			break;
		default:
			break;
		}
	}

	private void disableInterview() {
		showProgress(getString(R.string.init_questions));
		callAfterReady(ACTION_DISABLE_INTERVIEW);
	}
	
	private void showUploadConfirm() {
		CheckBox box = new CheckBox(this);
		box.setText(R.string.checkbox_upload_state);
		box.setTextColor(getResources().getColor(R.color.input_comfirm_text_color));
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.upload_confirm)
		.setMessage(R.string.upload_confirm_des);
		builder.setView(box);
		// The dialog cannot be cancelled and has only a positive button, so it ends by continuing
		// into disableInterview.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The checkbox can only switch 3G upload on. Leaving it unchecked keeps whatever
				// value the interview already had. The flag travels with mInterview to the answer
				// screen.
				if (box.isChecked()) {
					mInterview.setUploadWith3g(true);
				}
				disableInterview();
			}
		})
		.create().show();
	}
	
	@Override
	public void afterServiceReady(int actionId,	ServiceCaller serviceCaller, Object... params) {
		switch (actionId) {
		case ACTION_DISABLE_INTERVIEW:
			serviceCaller.getOfflineInterviewService().disableInterview(mInterview.getInviteCode(), new ICallback() {
				
				@Override
				public void done(Result result) {
					// The result is not inspected: the answer screen opens as soon as the call
					// completes.
					dismissProgressDialog();
					startInterview();
				}
			});
			break;
		default:
			break;
		}
	}
	
	public void startInterview() {
		Intent intent = new Intent(this, OfflineAnswerActivity.class);
		intent.putExtra("extra_interview", mInterview);
		// The same index is forwarded so the answer screen knows which question to show. finish
		// removes this screen from the back stack.
		intent.putExtra("extra_question_index", mIndex);
		startActivity(intent);
		finish();
	}
	
}
