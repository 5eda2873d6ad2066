/*
 * Shows, in a dialog, the FileInfo list passed in its arguments under EXTRA_FILE_LIST, one row per
 * file name, and hands a tapped entry to an optional listener before closing. onCreateView fills
 * the mFiles and mInflater fields that the inner adapter reads, so the adapter works only after
 * that call.
 */
package com.sytarex.android.online;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sytarex.android.R;
import com.sytarex.android.api.model.FileInfo;
import com.sytarex.android.chat.IFileSelectListener;

import java.util.ArrayList;

public class FileListFragment extends DialogFragment implements
		AdapterView.OnItemClickListener {
	
	private ArrayList<FileInfo> mFiles;
	private ListView mListView;
	private LayoutInflater mInflater;
	private IFileSelectListener mFileSelectListener;

	public FileListFragment() {}
	
	/**
	 * Set this before the user taps a row; with no listener a tap only dismisses the dialog.
	 */
	public void setFileSelectListener(IFileSelectListener fileSelectListener) {
		this.mFileSelectListener = fileSelectListener;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.mInflater = inflater;
		getDialog().setTitle(R.string.file_list);
		getDialog().setCanceledOnTouchOutside(false);
		// If the key is absent, getSerializable returns null, mFiles stays null and getCount
		// reports 0, so the list shows empty.
		mFiles = (ArrayList<FileInfo>) getArguments().getSerializable(IOnlineDefines.EXTRA_FILE_LIST);
		View view = inflater.inflate(R.layout.fragment_file_list, null);
		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setAdapter(new FileListAdapter());
		mListView.setOnItemClickListener(this);
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes mFiles directly, because the adapter's rows are that list in the same order.
		FileInfo fileInfo = mFiles.get(pos);
		if (mFileSelectListener != null) {
			mFileSelectListener.onFileSelected(fileInfo);
		}
		dismiss();
	}
	
	class FileListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return null != mFiles ? mFiles.size() : 0;
		}

		@Override
		public Object getItem(int pos) {
			return mFiles.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The row position doubles as the id.
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup group) {
			// A recycled row view is reused, and only its text is replaced.
			if (view == null) {
				view = mInflater.inflate(R.layout.item_file_item, null);
			}
			FileInfo info = mFiles.get(pos);
			TextView titleView = (TextView) view.findViewById(R.id.text);
			titleView.setText(info.getFileName());
			return view;
		}
		
	}
	
}
