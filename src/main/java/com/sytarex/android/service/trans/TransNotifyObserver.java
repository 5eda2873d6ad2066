/*
 * Keeps one status notification in step with the upload table. A content observer, registered on
 * each query cursor, posts a reload to a private handler thread. initTransTask then re-queries the
 * table, mirrors its rows in mTasks by id, and lets updateNotification pick a message. While tasks
 * exist it shows a summary that opens the transfer screen; when the table becomes empty after
 * having rows, it shows one finished notice that opens the input screen. Both use the same
 * notification id, so each replaces the one before.
 */
package com.sytarex.android.service.trans;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.sytarex.android.OfflineInputActivity;
import com.sytarex.android.OfflineTransActivity;
import com.sytarex.android.R;
import com.sytarex.android.service.config.ConfigFactory;
import com.sytarex.utils.MoreCloseables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class TransNotifyObserver extends BroadcastReceiver {
    private final String mAction;
    private Context mContext;
    private static final String LOG_TAG = "TransStateNotificationHelper";
    private static final String KEY_COMPLETE_TIME = "notify_complete_time";
    private static final String ACTION_VIEW_TRANS = "action_view_trans";
    private static final int NOTIFY_ID_TRANS = 1000;
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private ContentResolver mResolver;
    private Cursor mCursor;
    private boolean mPreHasTask;
    private NotificationManager mManager;
    private Bitmap mLogo;

    /**
     * Mirror of the upload table keyed by row id, rebuilt by initTransTask.
     */
    private HashMap<Integer, UploadTask> mTasks = new HashMap<Integer, UploadTask>();

    /**
     * Built with a null handler, so onChange runs on whichever thread delivers it; posting to
     * mHandler moves the query and notification work onto the TransHandler thread.
     */
    private ContentObserver mContentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            mHandler.post(new Runnable() {
                public void run() {
                    initTransTask();
                }
            });
        }
    };

    public TransNotifyObserver(Application application) {
        mContext = application;
        mResolver = mContext.getContentResolver();
        // getLooper starts the TransHandler thread before the handler binds to it.
        mHandler = new Handler(getLooper());
        // The action for the broadcast filter comes from the app config.
        mAction = ConfigFactory.getConfig(application).getAction(ACTION_VIEW_TRANS);
        mManager = (NotificationManager) application
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mLogo = BitmapFactory.decodeResource(application.getResources(), R.drawable.icon_logo);
        // Triggers the first load once the fields it uses are set. The work is posted, so it runs
        // on the handler thread instead of inside the constructor.
        mContentObserver.onChange(false);
    }

    /**
     * Starts a new thread on first use or when the previous one has ended.
     */
    public Looper getLooper() {
        if (mHandlerThread == null || !mHandlerThread.isAlive()) {
            mHandlerThread = new HandlerThread("TransHandler");
            mHandlerThread.start();
        }
        return mHandlerThread.getLooper();
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(mAction);
        return filter;
    }

    public void initTransTask() {
        Uri uri = UploadTask.getContentUri();
        Cursor oldCursor = mCursor;
        try {
            mCursor = mResolver.query(uri, null, null, null, null);
            // Snapshot of the ids held before this load. Ids seen in the cursor are struck out,
            // and those left over belong to deleted rows. Example: the map holds {1, 2, 3} and the
            // cursor returns 2, 3 and 4, so the leftover [1] is removed and the map becomes {2, 3,
            // 4}.
            ArrayList<Integer> ids = new ArrayList<Integer>(mTasks.keySet());
            // If the query returns null, mTasks keeps its old contents and the notification is
            // rebuilt from them.
            if (mCursor != null) {
                // The observer is registered on each new cursor, so later table changes trigger
                // the next reload.
                mCursor.registerContentObserver(mContentObserver);
                while (mCursor.moveToNext()) {
                    UploadTask task = new UploadTask(mCursor);
                    int id = task.getId();
                    // Boxed so that List.remove(Object) removes the value; a plain int argument
                    // would be taken as an index.
                    ids.remove(new Integer(id));
                    mTasks.put(id, task);
                }
                for (int id : ids) {
                    mTasks.remove(new Integer(id));
                }
            }

        } finally {
            // the previous cursor is replaced by the new query
            if (oldCursor != null) {
                MoreCloseables.closeQuietly(LOG_TAG, oldCursor);
            }
        }
        updateNotification();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        dispatchAction(intent);
    }

    private void dispatchAction(Intent intent) {
    }

    private void updateNotification() {
        // The finished notice appears only when the table empties after tasks were seen, once. An
        // empty table on the first load shows nothing.
        if (mPreHasTask && 0 == mTasks.size()) {
            mPreHasTask = false;
            onTaskFinished();
        } else {
            onTaskUpdated();
        }
    }

    @SuppressWarnings("deprecation")
    private void onTaskFinished() {
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setContentTitle(mContext.getString(R.string.app_name));
        String text = mContext.getString(R.string.msg_trans_finished);
        builder.setContentText(text);
        Intent intent = new Intent(mContext, OfflineInputActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1 keeps this pending intent apart from the summary's, which uses 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.icon_logo_title);
        builder.setLargeIcon(mLogo);
        builder.setAutoCancel(true);
        Notification notify = builder.getNotification();
        // Same id as the summary, so it replaces that notification.
        mManager.notify(NOTIFY_ID_TRANS, notify);
    }

    @SuppressWarnings("deprecation")
    private void onTaskUpdated() {
        // Arms the finished notice for when the table later empties.
        if (mTasks.size() > 0) {
            mPreHasTask = true;
        }
        Collection<UploadTask> tasks = mTasks.values();
        int succeededCount = 0;
        int runningCount = 0;
        int failedCount = 0;
        int waitingCount = 0;
        for (UploadTask task : tasks) {
            // A status outside the four codes is not counted anywhere.
            switch (task.getInt(IVideoDefines.STATUS)) {
            case IVideoDefines.STATUS_FINISH:
                succeededCount++;
                break;
            case IVideoDefines.STATUS_UPLOADING:
                runningCount++;
                break;
            case IVideoDefines.STATUS_FAILED:
                failedCount++;
                break;
            case IVideoDefines.STATUS_WAITING:
                waitingCount++;
                break;
            }
        }
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setContentTitle(mContext.getString(R.string.app_name));
        Intent intent;
        String text = null;
        int total = succeededCount + runningCount + failedCount + waitingCount;
        // Precedence is running, then waiting, then failed, then finished. The failed message
        // shows only the failed count, while the others show the total; for example, 1 uploading
        // and 2 finished gives the running message with 3.
        if (runningCount > 0) {
            text = mContext.getString(R.string.msg_trans_running, total);
        } else if (waitingCount > 0) {
            text = mContext.getString(R.string.msg_trans_waiting, total);
        } else if (failedCount > 0) {
            text = mContext.getString(R.string.msg_trans_failed, failedCount);
        } else if (succeededCount > 0) {
            text = mContext.getString(R.string.msg_trans_success, total);
        } else {
            // Nothing was counted, as with an empty table, so the current notification is left as
            // it is.
            return;
        }
        builder.setContentText(text);
        intent = new Intent(mContext, OfflineTransActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.icon_logo_title);
        builder.setLargeIcon(mLogo);
        builder.setAutoCancel(true);
        Notification notify = builder.getNotification();
        mManager.notify(NOTIFY_ID_TRANS, notify);
    }

}
