/*
 * Binds rows of an upload-task cursor to list items that show a title and either a status line or
 * a progress bar. newView inflates an item and caches its child views in a ViewHolder tag.
 * bindView wraps the current row in an UploadTask and picks the text and bar visibility from its
 * status column.
 */
package com.sytarex.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytarex.android.R;
import com.sytarex.android.service.trans.IVideoDefines;
import com.sytarex.android.service.trans.UploadTask;

public class OfflineTransAdapter extends CursorAdapter {

	private LayoutInflater mInflater;

	public OfflineTransAdapter(Context context, Cursor c) {
		// Passing false turns off auto-requery, so the adapter does not refresh the cursor by
		// itself when content changes.
		super(context, c, false);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View item = mInflater.inflate(R.layout.item_upload_task, null);
		ViewHolder holder = new ViewHolder();
		holder.des = (TextView) item.findViewById(R.id.des);
		holder.title = (TextView) item.findViewById(R.id.title);
		holder.progress = (ProgressBar) item.findViewById(R.id.progress);
		item.setTag(holder);
		return item;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// CursorAdapter has already moved the cursor to this item's row, so UploadTask reads that
		// row.
		UploadTask task = new UploadTask(cursor);
		holder.title.setText(task.getString("title"));
		switch (task.getInt("status")) {
		case IVideoDefines.STATUS_FAILED:
			holder.progress.setVisibility(View.GONE);
			holder.des.setText(R.string.upload_failed);
			break;
		case IVideoDefines.STATUS_FINISH:
			holder.progress.setVisibility(View.GONE);
			holder.des.setText(R.string.upload_succeed);
			break;
		case IVideoDefines.STATUS_WAITING:
			holder.progress.setVisibility(View.GONE);
			holder.des.setText(R.string.waiting);
			break;
		// Only the uploading state shows the bar. The percent is current_size * 100 / file_size,
		// computed in long, so 3000000 of 12000000 bytes gives 25. A file_size of 0 skips
		// setProgress to avoid dividing by zero.
		case IVideoDefines.STATUS_UPLOADING:
			holder.progress.setVisibility(View.VISIBLE);
			holder.des.setText(null);
			holder.progress.setMax(100);
			long current = task.getLong("current_size");
			long fileSize = task.getLong("file_size");
			if (fileSize != 0) {
				holder.progress.setProgress((int) (current * 100 / fileSize));
			}
			break;
		}

	}

	class ViewHolder {
		TextView des;
		TextView title;
		ProgressBar progress;
	}

}
