/*
 * Loads the interview table through a CursorLoader and hands each new cursor to HistoryAdapter,
 * which shows one row per interview with position, company, question count and time in minutes.
 * The loader owns the cursors; the adapter only swaps them in and out.
 */
package com.sytarex.android;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sytarex.android.service.offline.Interview;

/**
 * Lists the interviews stored in the interview table, newest first.
 */
public class InterviewHistoryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final int LOADER_ID_INTERVIEW = 100;
	private HistoryAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.interview_history);
		setContentView(R.layout.activity_interview_history);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		mAdapter = new HistoryAdapter(this);
		listView.setAdapter(mAdapter);
		getLoaderManager().initLoader(LOADER_ID_INTERVIEW, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, Interview.getContentUri(), null, null, null,
				Interview._ID + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the old cursor.
		mAdapter.swapCursor(null);
	}

	private static class HistoryAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;

		HistoryAdapter(Context context) {
			// Starts with no cursor and without auto-requery; rows appear only when onLoadFinished
			// swaps one in.
			super(context, null, false);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.item_interview_history, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Wraps the cursor at its current row, which CursorAdapter has already moved to this
			// item's position.
			Interview interview = new Interview(cursor);
			((TextView) view.findViewById(R.id.position)).setText(interview.getString(Interview.POSITION));
			((TextView) view.findViewById(R.id.company_name)).setText(interview.getString(Interview.COMPANY));
			// The count is shown as stored, while the time is rounded to whole minutes: 150000 ms
			// gives 2.5, which rounds to 3, and anything under 30000 ms shows 0.
			int count = interview.getInt(Interview.QUESTION_COUNT);
			// question_length is the total answer time in milliseconds
			long minutes = Math.round(interview.getLong(Interview.QUESTION_LENGTH) / 60000.0);
			((TextView) view.findViewById(R.id.des)).setText(
					context.getString(R.string.des_question_count, String.valueOf(count)) + "  "
					+ context.getString(R.string.des_time_cost, String.valueOf(minutes)));
		}
	}
}
