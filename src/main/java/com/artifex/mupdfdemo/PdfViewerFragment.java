// The PDF tab of the meeting screens. The PDF library's page rendering is not rebuilt, so the tab
// shows the name of the open document in its place. It is where the app's document parts are
// joined: its files button lists the server's documents (getFileList into FileListFragment), the
// chosen one is shared to the room as a ViewPDF under URI_FIRE_BASE_SHARE, and whatever is shared
// there, by this client or another, is downloaded (downloadPDF) and shown.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.sytarex.android.R;
import com.sytarex.android.api.model.FileInfo;
import com.sytarex.android.chat.IChatDefines;
import com.sytarex.android.chat.IFileSelectListener;
import com.sytarex.android.chat.ViewPDF;
import com.sytarex.android.online.FileListFragment;
import com.sytarex.android.online.IOnlineDefines;
import com.sytarex.android.service.AbsCallback;
import com.sytarex.android.service.ICallback;
import com.sytarex.android.service.Result;
import com.sytarex.android.service.ServiceCaller;

import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * One object serves as the files button's click listener, the file list's selection listener and
 * the share node's value listener, so the add in onCreateView and the remove in onDestroyView
 * refer to the same registration.
 */
public class PdfViewerFragment extends Fragment implements IChatDefines, IFileSelectListener,
        View.OnClickListener, ValueEventListener {
    private static final String TAG_FILE_LIST = "file_list";

    /**
     * Set in onCreateView; onFileSelected writes to it and onDataChange hears every value it
     * takes.
     */
    private Firebase mShareRef;
    private TextView mDocName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        Button files = new Button(getActivity());
        files.setId(R.id.files);
        files.setText(R.string.files);
        files.setOnClickListener(this);
        view.addView(files);
        mDocName = new TextView(getActivity());
        mDocName.setId(R.id.docNameText);
        view.addView(mDocName);
        // One shared document per room, next to the room's chat.
        String roomID = getActivity().getIntent().getStringExtra(IOnlineDefines.EXTRA_ROOMID);
        mShareRef = new Firebase(URI_FIRE_BASE_SHARE).child(roomID);
        // Firebase calls onDataChange once with the current value and again after every change, so
        // a document shared before the tab opened is shown too.
        mShareRef.addValueEventListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the add in onCreateView; without it a recreated view would register a second
        // listener while the old one still wrote to a discarded mDocName.
        mShareRef.removeEventListener(this);
    }

    @Override
    public void onClick(View v) {
        // Captured before the asynchronous call, whose result may come back off the UI thread and
        // is moved onto it through runOnUiThread.
        final Activity activity = getActivity();
        ServiceCaller.call(new AbsCallback() {
            @Override
            public void onServiceReady() {
                mCaller.getOnlineInterviewService().getFileList(new ICallback() {
                    @Override
                    public void done(final Result result) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.getError() != null) {
                                    Toast.makeText(activity, R.string.toast_get_info_failed, Toast.LENGTH_SHORT).show();
                                } else {
                                    // The getFileList result is taken as an ArrayList of FileInfo
                                    // and handed to the dialog as a Serializable argument.
                                    showFileList((ArrayList<FileInfo>) result.getResult());
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void showFileList(ArrayList<FileInfo> files) {
        FileListFragment fragment = new FileListFragment();
        Bundle args = new Bundle();
        args.putSerializable(IOnlineDefines.EXTRA_FILE_LIST, files);
        fragment.setArguments(args);
        fragment.setFileSelectListener(this);
        // The dialog reports the chosen file back through onFileSelected on this fragment.
        fragment.show(getFragmentManager(), TAG_FILE_LIST);
    }

    @Override
    public void onFileSelected(FileInfo info) {
        // Nothing is shown here: writing the node fires onDataChange on every client in the room,
        // this one included, and each of them downloads and shows the document.
        mShareRef.setValue(new ViewPDF(info.getFileName(), ViewPDF.OPTION_URL, info.getFilelink()));
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        final ViewPDF pdf = snapshot.getValue(ViewPDF.class);
        // Skips a node with no value, such as a room where nothing is shared yet, and any share
        // whose option is not a URL. For a URL share the id is the last path segment after
        // decoding: a path ending /files/42 with a query after it gives "42", because
        // getLastPathSegment ignores the query.
        if (pdf == null || !ViewPDF.OPTION_URL.equals(pdf.getOption())) {
            return;
        }
        // The link ends in the document's id, which is what the service downloads by.
        final String fileID = Uri.parse(URLDecoder.decode(pdf.getUrl())).getLastPathSegment();
        final Activity activity = getActivity();
        ServiceCaller.call(new AbsCallback() {
            @Override
            public void onServiceReady() {
                mCaller.getOnlineInterviewService().downloadPDF(fileID, new ICallback() {
                    @Override
                    public void done(final Result result) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.getError() != null) {
                                    Toast.makeText(activity, R.string.cannot_open_document, Toast.LENGTH_SHORT).show();
                                } else {
                                    // The name comes from the shared value and is shown only once
                                    // the download succeeded; on failure the previous name stays.
                                    mDocName.setText(pdf.getName());
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * A cancelled listen is ignored, and the last shown name stays.
     */
    @Override
    public void onCancelled(FirebaseError error) {
    }
}
