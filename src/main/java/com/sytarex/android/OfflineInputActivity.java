/*
 * Collects an interview code, formats it, and fetches the interview from the offline interview
 * service before opening it. The code can be typed, passed in the "extra_code" extra, or taken
 * from a QR scan decoded in onResult. Every change passes through onTextChanged, which groups the
 * characters into dashed blocks of three. The start button runs checkCode, which shows a progress
 * dialog and requests ACTION_GET_INTERVIEW_INFO. afterServiceReady then calls getInterview, and
 * its callback either shows the error in a toast or opens JobDescriptionAtivity through
 * startInterview.
 */
package com.sytarex.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sytarex.android.api.SytarexException;
import com.sytarex.android.model.OfflineInterview;
import com.sytarex.android.service.ICallback;
import com.sytarex.android.service.Result;
import com.sytarex.android.service.ServiceCaller;
import com.sytarex.utils.UriDecoder;

public class OfflineInputActivity extends BaseActivity implements TextWatcher{
	/**
	 * The activity registers itself as this field's TextWatcher, so onTextChanged reformats every
	 * edit.
	 */
	private EditText mInterviewCode;
	
	/**
	 * Action id passed to callAfterReady and matched in afterServiceReady. REQUEST_CODE_QRCODE
	 * instead matches the scanner's result in onActivityResult.
	 */
	private static final int ACTION_GET_INTERVIEW_INFO = 1001;
	private static final int REQUEST_CODE_QRCODE = 1000;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.video_interview);
        setContentView(R.layout.activity_offline_input);
        mInterviewCode = (EditText)findViewById(R.id.interview_code);
        // The listener is attached before the first setText, so a code passed in "extra_code" is
        // already grouped into dashed blocks.
        mInterviewCode.addTextChangedListener(this);
        mInterviewCode.setText(getIntent().getStringExtra("extra_code"));
    }

	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
			case R.id.profile:
				intent = new Intent(this, ProfileActivity.class);
				startActivity(intent);
				report("VIEW_PROFILE");
				break;
			case R.id.login:
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				break;
			case R.id.qr_scanner:
				intent = new Intent(this, CaptureActivity.class);
				// The scanner's answer comes back through onActivityResult under this request
				// code.
				startActivityForResult(intent, REQUEST_CODE_QRCODE);
				break;
			case R.id.start_interview:
				checkCode();
				break;
			case R.id.history:
				intent = new Intent(this, InterviewHistoryActivity.class);
				startActivity(intent);
				break;
			case R.id.help:
				intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("extra_url", "http://help.app.example");
				startActivity(intent);
				report("VIEW_HELP");
				break;
			case R.id.start_guide_interview:
				// The guide button opens the default sample interview without any server lookup.
				startInterview(OfflineInterview.getDefault(this), true);
			default:
				break;
		}
	}
	
	public void startInterview(OfflineInterview info, boolean sample) {
		Intent intent = new Intent(this, JobDescriptionAtivity.class);
		intent.putExtra("extra_interview", info);
		startActivity(intent);
	}
	
	public void checkCode() {
		// The text still holds the dashes inserted by onTextChanged and is sent to the service as
		// shown.
		String code = mInterviewCode.getText().toString();
		if (TextUtils.isEmpty(code)) {
			Toast.makeText(this, getString(R.string.toast_please_input_interview_code), 
					Toast.LENGTH_SHORT).show();
		} else {
			showProgress(getString(R.string.progress_get_intview));
			// The code reaches afterServiceReady as params[0] once the service is ready. The
			// progress dialog stays up until the callback runs.
			callAfterReady(ACTION_GET_INTERVIEW_INFO, code);
		}
	}
	
	@Override
	public void afterServiceReady(int actionId, ServiceCaller serviceCaller, Object... params) {
		switch (actionId) {
		case ACTION_GET_INTERVIEW_INFO:
			serviceCaller.getOfflineInterviewService().getInterview((String)params[0], new ICallback() {

				@Override
				public void done(Result result) {
					// Dismissed before branching, so the progress dialog closes on both failure
					// and success.
					dismissProgressDialog();
					if (result.getError() != null) {
						Throwable t = result.getError();
						// SytarexException carries its own message to show. Any other error gets
						// the generic text.
						if (t instanceof SytarexException) {
							Toast.makeText(OfflineInputActivity.this, 
									((SytarexException)t).getErrorMessage(), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(OfflineInputActivity.this, 
									getString(R.string.toast_get_info_failed), Toast.LENGTH_SHORT).show();
						}
					} else {
						// On success the result is cast to OfflineInterview and opened as a real,
						// non-sample interview.
						OfflineInterview info = (OfflineInterview) result.getResult();
						startInterview(info, false);
					}
				}
			});
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_QRCODE:
			if (resultCode == RESULT_OK) {
				// Only a RESULT_OK return reads the extra, so a cancelled scan leaves the field
				// unchanged.
				String urlResult = data.getStringExtra("qrcode_result");
				onResult(urlResult);
			}
			break;

		default:
			break;
		}
	}
	
	private void onResult(String scanResult) {
		// An empty scan is ignored with no message. A URI that decodes to no item, or to an empty
		// code, shows the invalid QR toast.
		if (!TextUtils.isEmpty(scanResult)) {
			Uri uri = Uri.parse(scanResult);
			UriDecoder.CodeItem codeItem = UriDecoder.decodeUri(uri);
			if (codeItem == null || TextUtils.isEmpty(codeItem.sytarex_code)) {
				Toast.makeText(this, R.string.invalid_qrcode, Toast.LENGTH_SHORT).show();
			} else {
				// Setting the text fires onTextChanged, which regroups the scanned code.
				mInterviewCode.setText(codeItem.sytarex_code);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		Log.i(LOG_TAG, "beforeTextChanged Char = " + s);
	}
	
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.i(LOG_TAG, "onTextChanged Char = " + s);
		// Regroup the code into blocks of three characters separated by '-'
		StringBuilder sb = new StringBuilder();
		// c counts the characters in the current block and resets to 0 each time a dash is
		// emitted.
		int c = 0;
		for (int i = 0, l = s.length(); i < l; i++) {
			char a =  s.charAt(i);
			// A dash is emitted before the fourth character of a block, whatever that character
			// is, and dashes already in the input are dropped. So "abcd" becomes "abc-d", "abc-d"
			// maps to itself, and "abc" stays without a trailing dash.
			if (c != 0 && c % 3 == 0) {
				sb.append('-');
				c = 0;
			} 
			if (a != '-') {
				c++;
				sb.append(a);
			}
		}
		String dest = sb.toString();
		// setText calls this method again. The comparison ends the recursion because an already
		// grouped string maps to itself. After a rewrite the cursor is moved to the end.
		if (!TextUtils.equals(s.toString(), dest)) {
			mInterviewCode.setText(dest);
			mInterviewCode.setSelection(dest.length());
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		Log.i(LOG_TAG, "afterTextChanged Char = " + s);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (sInternal) {
			callAfterReady(100);
		}
	}
	
}
