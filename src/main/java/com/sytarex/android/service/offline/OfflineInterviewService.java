/*
 * Runs offline interview requests one at a time on the service's API looper thread. getInterview
 * and disableInterview wrap a request in a Message, file it in mActionMap under a new action id
 * and post a MSG_ID_NEXT tick. ActionHandler then dequeues ids in increasing order, re-sends each
 * message to itself and runs doAction, which calls SytarexApi, stores a fetched interview through
 * the content provider and reports to the callback before the next tick. The id counters are
 * shared by caller threads and the looper thread under this object's lock, and they drive both
 * ordering and cancelAction.
 */
package com.sytarex.android.service.offline;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.sytarex.android.api.SytarexApi;
import com.sytarex.android.model.OfflineInterview;
import com.sytarex.android.service.ICallback;
import com.sytarex.android.service.ISytarexService;
import com.sytarex.android.service.SytarexService;
import com.sytarex.android.service.Result;
import com.sytarex.android.service.provider.AbsSubProvider;
import com.sytarex.android.service.provider.SytarexProvider;
import com.sytarex.utils.MoreCloseables;

import java.util.ArrayList;

public class OfflineInterviewService implements ISytarexService, IOfflineInterviewService {

    private static final String LOG_TAG = "OfflineInterviewService";

    private SytarexService mService;
    private Handler mHandler;
    /**
     * Pending messages keyed by action id; an entry leaves the map when it is dequeued or
     * canceled.
     */
    private final SparseArray<Message> mActionMap;
    /**
     * Last id handed out; the first action gets 1.
     */
    private int mLatestId;
    /**
     * Last id taken by nextAction; it advances by one, so ids run in the order they were added.
     */
    private int mCurrentId;
    /**
     * Id whose doAction is in progress, reset to -1 when it ends.
     */
    private int mRunningId;
    /**
     * Id marked by cancelAction after it was dequeued but before doAction started.
     */
    private int mCanceledId;
    private static final int MSG_ID_NEXT = 0;
    private static final int MSG_ID_GET_INTERVIEW_INFO = 1;
    private static final int MSG_ID_DISABLE_INTERVIEW = 2;
    
    /**
     * Carries the interview id for a fetch and the invite code for a disable.
     */
    private static final String EXTRA_INTERVIEW_ID = "EXTRA_INTERVIEW_ID";


    public OfflineInterviewService(SytarexService service) {
        mService = service;
        mActionMap = new SparseArray<Message>();
    }

    public static ArrayList<AbsSubProvider<SytarexProvider>> createProvider(
            SytarexProvider provider, String prefix) {
        ArrayList<AbsSubProvider<SytarexProvider>> result = new ArrayList<AbsSubProvider<SytarexProvider>>(
                1);
        result.add(new InterviewProvider(provider, prefix));

        return result;
    }

    @Override
    public void onCreate() {
        
    }

    @Override
    public void onStart() {
        
    }

    @Override
    public void onDestroy() {
        
    }

    @Override
    public void onReceiveAction(Intent intent) {
        
    }

    @Override
    public void onReceiveEvent(ISytarexService service, Intent intent) {
        
    }
    
    @Override
    public void onEventSent(Intent event) {
        
    }

    @Override
    public long needKeepService() {
        // Need not keep service alive.
        return 0;
    }

    /**
     * Removing a pending tick before sending one keeps at most one MSG_ID_NEXT queued. Three quick
     * calls get ids 1, 2 and 3, and because each handled action posts another tick, all three
     * still run.
     */
    private int addAction(Message message) {
        int id;
        synchronized (this) {
            mLatestId++;
            id = mLatestId;
            mActionMap.put(id, message);
        }
        Handler handler = getHandler();
        handler.removeMessages(MSG_ID_NEXT);
        handler.sendEmptyMessage(MSG_ID_NEXT);

        return id;
    }

    /**
     * Synchronized so that concurrent callers share one handler bound to the service's API looper.
     */
    private synchronized Handler getHandler() {
        if (null == mHandler) {
            mHandler = new ActionHandler(mService.getApiLooper());
        }

        return mHandler;
    }

    private synchronized Message nextAction() {
        Message message = null;
        // Ids whose message was canceled are skipped: with mCurrentId at 1 and only id 3 left,
        // get(2) is null and then id 3 is returned. Each visited id is removed, and the loop ends
        // with null once the map is empty.
        while (null == message && 0 < mActionMap.size()) {
            message = mActionMap.get(++mCurrentId);
            mActionMap.remove(mCurrentId);
        }

        return message;
    }

    @Override
    public int getInterview(String interviewID, ICallback callback) {
        Handler handler = getHandler();
        // obtainMessage makes this handler the target and the callback the obj, so sendMessage in
        // ActionHandler delivers the message back here.
        Message msg = handler.obtainMessage(MSG_ID_GET_INTERVIEW_INFO, callback);
        // getData creates the Bundle, so peekData in doAction finds it.
        msg.getData().putString(EXTRA_INTERVIEW_ID, interviewID);
        return addAction(msg);
    }

    @Override
    public int uploadVideo(String questionID, String videoID) {
        return 0;
    }

    @Override
    public String getSavePath(String questionID) {
        // For storage root /r and question q1, the path is /r/q1.mp4.
        return mService.getStorageRoot() + "/" + questionID + ".mp4";
    }

    @Override
    public int disableInterview(String inviteCode, ICallback callback) {
        Handler handler = getHandler();
        Message msg = handler.obtainMessage(MSG_ID_DISABLE_INTERVIEW, callback);
        msg.getData().putString(EXTRA_INTERVIEW_ID, inviteCode);
        return addAction(msg);
    }

    /**
     * Runs one dequeued action on the looper thread and turns any Throwable into an error on the
     * Result; a message without data is rejected before the callback is involved.
     */
    private Result doAction(Message msg, boolean inRetry) {
        Bundle msgInfo = (null == msg) ? null : msg.peekData();
        if (null == msgInfo) {
            throw new IllegalArgumentException("Invalid params.");
        }
        Result result = new Result();
        ICallback callback = null;
        if (msg.obj instanceof ICallback) {
            callback = (ICallback) msg.obj;
        }
        SytarexApi client = mService.getApi();
        try {
            synchronized (this) {
                // A cancel that arrived between dequeue and start lands here, so the callback
                // receives an InterruptedException as the error.
                if (mCanceledId == mCurrentId) {
                    throw new InterruptedException();
                }
                mRunningId = mCurrentId;
            }
            switch (msg.what) {
                case MSG_ID_GET_INTERVIEW_INFO: {
                    String interviewID = msgInfo.getString(EXTRA_INTERVIEW_ID);
                    doGetInterviewInfo(interviewID, result, client);
                }
                    break;
                case MSG_ID_DISABLE_INTERVIEW: {
                    String inviteCode = msgInfo.getString(EXTRA_INTERVIEW_ID);
                    doDisableInterview(inviteCode, result, client);
                }
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Meet exception when handle action.", e);
            result.setError(e);
        } finally {
            synchronized (this) {
                // Cleared so that a later cancelAction with this id no longer interrupts the
                // looper thread.
                mRunningId = -1;
            }
        }
        // When present, the callback gets the result after success or after any caught failure.
        if (null != callback) {
            callback.done(result);
        }
        return result;
    }

    private void doDisableInterview(String inviteCode, Result result, SytarexApi client) throws Exception{
        client.disableInviteCode(inviteCode);
    }

    private void doGetInterviewInfo(String interviewID, Result result, SytarexApi client)
            throws Exception {
        OfflineInterview interview = client.getOfflineInterview(interviewID);
        // The result is set before storing, so if storeInterview throws, the callback sees both
        // the interview and the error.
        result.setResult(interview);
        storeInterview(interview);
    }

    /**
     * Inserts a row only when none has the same INTERVIEW_ID; an existing row is left as it is.
     */
    private void storeInterview(OfflineInterview interview) {
        ContentResolver resolver = mService.getContentResolver();
        StringBuilder selectionStringBuilder = new StringBuilder();
        selectionStringBuilder.append(Interview.INTERVIEW_ID).append(" = ?");
        String[] selectionArgs = new String[] { String.valueOf(interview.getInterviewID()) };
        String selection = selectionStringBuilder.toString();
        Cursor cursor = resolver.query(Interview.getContentUri(), null, selection, selectionArgs, null);
        int count = cursor.getCount();
        ContentValues values = null;
        if (0 == count) {
            // insert
            values = new ContentValues();
            values.put(Interview.COMPANY, interview.getCompany().getName());
            values.put(Interview.DESCRIPTION, interview.getDescription());
            values.put(Interview.INTERVIEW_ID, interview.getInterviewID());
            values.put(Interview.POSITION, interview.getPosition());
            values.put(Interview.END_DATE, interview.getEndDate());
            values.put(Interview.TYPE, interview.getType());
            values.put(Interview.CANDIDATE_INTERVIEW_ID, interview.getCandidateInterviewID());
            values.put(Interview.QUESTION_COUNT, interview.getQuestionTemplate().getTotalNumber());
            values.put(Interview.QUESTION_LENGTH, interview.getQuestionTemplate().getTotalTime());
            resolver.insert(Interview.getContentUri(), values);
        }
        MoreCloseables.closeQuietly(LOG_TAG, cursor);
    }

    /**
     * Returns true only when the action was still queued, after removing and recycling its
     * message. Otherwise a running action is interrupted, and one already dequeued but not yet
     * started is flagged in mCanceledId; both of these cases return false.
     */
    @Override
    public synchronized boolean cancelAction(int actionId) {
        Message msg = mActionMap.get(actionId);
        boolean result = (null != msg);
        if (result) {
            mActionMap.remove(actionId);
            msg.recycle();
        } else {
            if (actionId == mRunningId) {
                try {
                    // The interrupt hits the whole API looper thread, and any Throwable thrown
                    // here is ignored.
                    getHandler().getLooper().getThread().interrupt();
                } catch (Throwable e) {
                }
            } else if (actionId == mCurrentId) {
                mCanceledId = actionId;
            }
        }
        return result;
    }

    private class ActionHandler extends Handler {

        public ActionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Check next action.
                case MSG_ID_NEXT: {
                    Message nextMsg = nextAction();
                    if (null != nextMsg) {
                        // Re-posting the dequeued message lets it run in its own turn on this
                        // handler.
                        sendMessage(nextMsg);
                    }
                    break;
                }
                case MSG_ID_GET_INTERVIEW_INFO:
                case MSG_ID_DISABLE_INTERVIEW:
                {
                    try {
                        doAction(msg, false);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Meet excrption", e);
                    }
                    // Each finished action posts a new tick so that the next queued id is pulled.
                    removeMessages(MSG_ID_NEXT);
                    sendEmptyMessage(MSG_ID_NEXT);
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
