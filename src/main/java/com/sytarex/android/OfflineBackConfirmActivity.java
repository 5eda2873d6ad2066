/*
 * Subclasses inherit both exits. onBackPressed keeps the time of the last Back press in
 * mLastBackTime, and onOptionsItemSelected sends the up button to a confirmation dialog whose
 * positive button finishes the activity.
 */
package com.sytarex.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;

import com.sytarex.android.views.CustomDialog;

/**
 * Base of the offline interview screens. Leaving an interview needs a confirmation: Back leaves
 * only when pressed twice within CONFIRM_BACK_INTERVAL, and the action bar up button asks in a
 * dialog.
 */
public abstract class OfflineBackConfirmActivity extends BaseActivity {
	/**
	 * Time within which a second Back press leaves the screen.
	 */
	private static final long CONFIRM_BACK_INTERVAL = 2000;

	/**
	 * -1 means no Back press yet, so the first press only warns.
	 */
	private long mLastBackTime = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActionBar() != null) {
			// Shows the up arrow that onOptionsItemSelected catches as android.R.id.home.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onBackPressed() {
		long now = SystemClock.uptimeMillis();
		// Uptime in milliseconds: presses at 10000 and 11500 differ by 1500, within 2000, and
		// leave; a second press at 12500 instead becomes the new first press.
		if (mLastBackTime >= 0 && now - mLastBackTime <= CONFIRM_BACK_INTERVAL) {
			finish();
		} else {
			mLastBackTime = now;
			toast(R.string.press_back_to_confirm_exit);
		}
	}

	/**
	 * Up asks before leaving; other items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			showExitConfirm();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showExitConfirm() {
		new CustomDialog.Builder(this).setTitle(R.string.exit_interview)
				.setMessage(R.string.des_exit_interview)
				.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
