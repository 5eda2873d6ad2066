/*
 * Uploads one recorded video for an upload row and writes each state change back through
 * commitChange. run first checks the row's network rule, whether the file exists and its size, and
 * marks the row waiting or failed when a check does not pass. Otherwise it marks the row
 * uploading, sends the file with progress callbacks, and then marks it finished or failed. After a
 * finish, doSetSuccess compares the interview's finished rows with its question count; on a match
 * it deletes those rows and reports the interview to the API. run ends by calling taskComplete.
 */
package com.sytarex.android.service.trans;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.sytarex.android.api.multipart.ITransferListener;
import com.sytarex.android.service.SytarexService;
import com.sytarex.android.service.offline.Interview;
import com.sytarex.utils.MoreCloseables;
import com.sytarex.utils.NetworkHelpers;

import java.io.File;

public class VideoUploader extends AbsVideoUploader {
	private static final String LOG_TAG = "VideoUploader";
	private SytarexService mContext;
	private ContentResolver mResolver;

	public VideoUploader(SytarexService context, UploadTask video) {
		super(context, video);
		mContext = context;
		mResolver = context.getContentResolver();
	}

	public void run() {

		String path = mUploadTask.getString("path");
		long total = mUploadTask.getLong("file_size");

		File file = new File(path);

		// A Wi-Fi-only row found off Wi-Fi goes back to waiting rather than to failed.
		if (!NetworkHelpers.isWifi(mContext)
				&& mUploadTask.getInt("net_status") == IVideoDefines.NET_TYPE_WIFI) {
			mUploadTask.setInt("status", IVideoDefines.STATUS_WAITING);
			commitChange(true);
		} else if (!file.exists()) {
			mUploadTask.setInt("status", IVideoDefines.STATUS_FAILED);
			mUploadTask.setInt("error_code", IVideoDefines.ERROR_FILE_NOT_EXIST);
			commitChange(true);
		} else if (total != file.length()) {
			mUploadTask.setInt("status", IVideoDefines.STATUS_FAILED);
			mUploadTask.setInt("error_code", IVideoDefines.ERROR_FILE_ERROR);
			commitChange(true);
		} else {
			mUploadTask.setInt("status", IVideoDefines.STATUS_UPLOADING);
			commitChange(true);

			String questionID = mUploadTask.getString("question_id");
			String interviewID = mUploadTask.getString("interview_id");
			// begin to upload video
			if (!TextUtils.isEmpty(path))
				try {

					mApi.uploadVideo(path, questionID, interviewID,
							mTransListener);
					mUploadTask.setInt("status", IVideoDefines.STATUS_FINISH);
					commitChange(true);

					// doSetSuccess runs inside the try, so an exception from it marks the row
					// failed after the finished state was already committed.
					doSetSuccess(interviewID);

				} catch (InterruptedException e) {
					// An interrupt is handled like any other failure but is not logged. Progress
					// resets to 0, and the finally block commits the failed state.
					mUploadTask.setLong("current_size", 0L);
					mUploadTask.setInt("status", IVideoDefines.STATUS_FAILED);
				} catch (Exception e) {
					Log.e(LOG_TAG, "UploadFile", e);
					mUploadTask.setLong("current_size", 0L);
					mUploadTask.setInt("status", IVideoDefines.STATUS_FAILED);
				} finally {
					commitChange(true);
				}
		}
		taskComplete();
	}

	/**
	 * check if all videos are uploaded
	 */
	private void doSetSuccess(String interviewID) throws Exception {
		// Quotes are doubled because the id goes inside single quotes in both selection strings. A
		// null id becomes the text null.
		String safeID = String.valueOf(interviewID).replace("'", "''");
		StringBuffer where = new StringBuffer();
		where.append("interview_id").append("='").append(safeID).append("' and ")
		     .append("status").append("=").append(IVideoDefines.STATUS_FINISH);
		Cursor cursor = mResolver.query(UploadTask.getContentUri(), null,
				where.toString(), null, null);
		int count = -1;// not exist in db
		if (cursor.moveToFirst()) {
			count = cursor.getCount();
		}
		MoreCloseables.closeQuietly(LOG_TAG, cursor);
        int question_count = -1;
		cursor = mResolver.query(Interview.getContentUri(),
				null, "candidate_interview_id='" + safeID + "'", null,
				null);
        if(cursor.moveToFirst()) {
        	Interview interview = new Interview(cursor);
        	question_count = interview.getInt("question_count");
        }
        MoreCloseables.closeQuietly(LOG_TAG, cursor);
		// count stays -1 when no finished row matches, and question_count stays -1 without an
		// interview row, so count > 0 is needed. Example: 3 finished rows and a question_count of
		// 3 deletes them and reports; 2 of 3 does nothing.
		if(count > 0 && count == question_count) {
              mResolver.delete(UploadTask.getContentUri(), where.toString(), null);
              
              mApi.updateUploadStatus(interviewID);
		}
	}

	public ITransferListener.TransferListener mTransListener = new ITransferListener.TransferListener() {

		public void onDataSent(long position, long available) {
			Log.i("VideoUploader", "Upload file  pos = " + position
					+ "  total = " + available);
			// Every progress callback commits the new position with false.
			mUploadTask.setLong("current_size", position);
			commitChange(false);
		}

		public void onDataReceived(long position, long available) {
		}
	};

	@Override
	public Runnable getRunner() {
		return this;
	}

	@Override
	public String getTaskKey() {
		// The row id, which is also the key the handler uses for this task in mTasks.
		return mUploadTask.getString("_id");
	}

}
