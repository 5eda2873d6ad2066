/*
 * Base for an upload job that runs as a Runnable and is tied to one UploadTask row. Its creator
 * hands it to an executor, stores the returned Future through setFuture, and can later call stop
 * to cancel it; a subclass supplies the upload body and getTaskKey. The Future, the cancel flag
 * and the error are guarded by the object lock. Progress is written back to the row through
 * commitChange, which limits how often it writes, and completion goes to the single ITaskListener
 * if one is set.
 */
package com.sytarex.android.service.trans;

import android.content.ContentResolver;

import com.sytarex.android.api.SytarexApi;
import com.sytarex.android.service.SytarexService;

import java.util.concurrent.Future;

public abstract class AbsVideoUploader implements Runnable, IUploadServiceDef{
    private Future<?> mFuture;
    private boolean mCanceled;
    protected boolean mDeleted;
    private Throwable mError;
    protected UploadTask mUploadTask;
    protected SytarexService mContext; 
    private ContentResolver mResolver;
    protected SytarexApi mApi;
    private int mSyncMode;
    private ITaskListener mTaskListener;
    /**
     * Time of the last write by commitChange, in epoch milliseconds; the starting value of zero
     * lets the first call write.
     */
    private long mPreCommitTime = 0;
    private static final int COMMIT_DURATION = 1000;
    
    private int mState;
    private boolean mCompleteSent;
    
    public static final int SYNC_MODE_USER = 1;
    public static final int SYNC_MODE_AUTO = 2;
    
    /**
     * Distinct bits 1, 2, 4 and 8, so several flags can be combined with OR.
     */
    private static final int STATE_FLAG_WAITING = 1;
    private static final int STATE_FLAG_RUNNING = 1 << 1;
    private static final int STATE_FLAG_WAIT_SUBTASK = 1 << 2;
    private static final int STATE_FLAG_COMPLETED = 1 << 3;
    public static final int STATE_COMPLETED = STATE_FLAG_COMPLETED;
    
    public static interface ITaskListener {
        public void taskCompleted(AbsVideoUploader task, boolean succeed);
    }

    public AbsVideoUploader(SytarexService context, UploadTask task) {
        mCanceled = false;
        mDeleted = false;
        mCompleteSent = false;
        mUploadTask = task;
        mContext = context;
        mSyncMode = SYNC_MODE_AUTO;
        mResolver = context.getContentResolver();
        mApi = context.getApi();
    }

    public UploadTask getVideo() {
        return mUploadTask;
    }
    
    public boolean isDelete() {
        return mDeleted;
    }

    public void setTaskListener(ITaskListener listener) {
        mTaskListener = listener;
    }

    public void setSyncMode(int mode) {
        mSyncMode = mode;
    }

    public int getSyncMode() {
        return mSyncMode;
    }

    public synchronized void startFailed(Throwable t) {
        mError = t;
    }

    protected Runnable getRunner() {
        return this;
    }

    public synchronized void setFuture(Future<?> future) {
        mFuture = future;
    }

    protected synchronized boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Does nothing until setFuture has been called. Otherwise it records whether the row is to be
     * deleted, marks the job canceled, and interrupts a running thread through
     * Future.cancel(true). Unless completion was already sent, it also records a ThreadDeath as
     * the error.
     */
    public synchronized void stop(boolean delete) {
        if (mFuture == null) {
            return;
        }
        mDeleted = delete;
        mCanceled = true;
        mFuture.cancel(true);
        if (!mCompleteSent) {
            mError = new ThreadDeath();
        }
    }

    public SytarexApi getApi() {
        return mApi;
    }

    /**
     * Always reports succeed as false to the listener.
     */
    public void taskComplete() {
        if (mTaskListener != null) {
            mTaskListener.taskCompleted(this, false);
        }
    }

    /**
     * Returns at once when the task has nothing to commit. A forced call writes immediately; any
     * other call writes only when more than 1000 ms have passed since the last write. With a last
     * write at 5000, a call at 5800 is dropped, while a call at 6001 writes and moves the mark to
     * 6001.
     */
    public void commitChange(boolean shouldCommit) {
        if (!mUploadTask.needCommitChange()) {
            return;
        }
        long curTime = System.currentTimeMillis();
        if (shouldCommit || (curTime - mPreCommitTime) > COMMIT_DURATION) {
            mPreCommitTime = curTime;
            mUploadTask.commitChange(mResolver);
        }
    }

    public abstract String getTaskKey();
}
