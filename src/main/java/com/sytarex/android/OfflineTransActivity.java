/*
 * Lists upload tasks from the UploadTask content URI through a CursorLoader, optionally limited to
 * one interview. Query results go from onCreateLoader to onLoadFinished and into
 * OfflineTransAdapter. A click requests a service action whose handler copies a video file and
 * submits the copy to the offline trans service as a new upload.
 */
package com.sytarex.android;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sytarex.android.adapter.OfflineTransAdapter;
import com.sytarex.android.model.OfflineInterview;
import com.sytarex.android.service.ServiceCaller;
import com.sytarex.android.service.trans.UploadTask;
import com.sytarex.utils.FileUtils;

import java.io.File;

public class OfflineTransActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	
	private OfflineInterview mInterview;
	private ListView mListView;
	private static final int LOADER_ID_TRANS = 100;
	private OfflineTransAdapter mAdapter;
	
	private static final String ID = "55aca6cb33180";
	private static final String INTERVIEW_ID = "55ace9186497e";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.upload_task);
		setContentView(R.layout.activity_list);
		mInterview = (OfflineInterview) getIntent().getSerializableExtra("extra_interview");
		initViews();
		// Starts the cursor loader, or reconnects to an existing one. Its results arrive in
		// onLoadFinished.
		getLoaderManager().initLoader(LOADER_ID_TRANS, null, this);
	}
	
	private void initViews() {
		mListView = (ListView) findViewById(android.R.id.list); 
		mListView.setEmptyView(findViewById(android.R.id.empty));
		mAdapter = new OfflineTransAdapter(this, null);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String selection = null;
		String[] selectionArgs = null;
		// With no interview extra the selection stays null and every upload task is listed.
		// Otherwise rows are filtered by the candidate interview id, bound as a string argument.
		if (mInterview != null) {
			selection = "interview_id = ?";
			selectionArgs = new String[] {String.valueOf(mInterview.getCandidateInterviewID())};
		}
		return new CursorLoader(this, UploadTask.getContentUri(), 
				null, selection, selectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor gives the new cursor to the adapter without closing the old one, which the
		// loader owns.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}

	public void onClick(View view) {
		// afterServiceReady does not check the action id, so it runs the same upload for any id.
		callAfterReady(1);
	}

	@Override
	public void afterServiceReady(int actionId, ServiceCaller serviceCaller, Object... params) {
		super.afterServiceReady(actionId, serviceCaller, params);
		// Copies an existing MP4 to a new file named after the current time in milliseconds. That
		// copy is then queued for upload with the fixed ID and INTERVIEW_ID.
		File file = new File("/sdcard/sytarex/" + System.currentTimeMillis() + ".mp4");
		FileUtils.copyFiles(new File("/sdcard/sytarex/55aca6cb339f6.mp4"), file);
		serviceCaller.getOfflineTransService().uploadItem(false, ID, INTERVIEW_ID, file.getAbsolutePath(), "我的测试");
	}
	
	
}
