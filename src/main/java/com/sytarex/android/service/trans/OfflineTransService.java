/*
 * Upload service plugged into SytarexService. On create it builds a VideoUploadHandler on its own
 * handler thread and registers for the add, delete and connectivity events. uploadItem writes a
 * waiting row for a file into the upload table and then asks the handler to refresh its tasks;
 * onStart and a connectivity event trigger the same refresh. The table itself is served by the
 * UploadProvider that createProvider returns for registration with the parent provider.
 */
package com.sytarex.android.service.trans;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import com.sytarex.android.service.ISytarexService;
import com.sytarex.android.service.SytarexService;
import com.sytarex.android.service.provider.AbsSubProvider;
import com.sytarex.android.service.provider.SytarexProvider;

import java.io.File;
import java.util.ArrayList;

public class OfflineTransService implements ISytarexService, IOfflineTransService,IUploadServiceDef {

    private static final String THREAD_NAME = "DOWNLOAD_COMMON_THREAD";
    private static final String CONNECTIVITY_CHANGE = "SytarexService.CONNECTIVITY_CHANGE";
    private VideoUploadHandler mUploadHandler;
    private SytarexService mService;
    private ContentResolver mResolver;
    private static final String LOG_TAG = "DownloadService";

    public OfflineTransService(SytarexService context) {
        mService = context;
    }

    private HandlerThread mCommonThread;

    /**
     * Returns a one-element list holding the upload table's sub-provider, mounted under root.
     */
    public static ArrayList<AbsSubProvider<SytarexProvider>> createProvider(SytarexProvider parent,
            String root) {
        ArrayList<AbsSubProvider<SytarexProvider>> ret = new ArrayList<AbsSubProvider<SytarexProvider>>(
                1);
        ret.add(new UploadProvider(parent, root));
        return ret;
    }

    @Override
    public void onCreate() {
        // getLooper starts the worker thread if needed, so messages to this handler run on that
        // thread.
        mUploadHandler = new VideoUploadHandler(getLooper(), mService);
        mService.registerEventListener(EVENT_ADD_VIDEO, this);
        mService.registerEventListener(EVENT_DELETE_VIDEO, this);
        mService.registerEventListener(CONNECTIVITY_CHANGE, this);
    }

    /**
     * Creates and starts the thread on first use or after it has ended, so a caller can get a
     * fresh looper when the old thread is gone.
     */
    public Looper getLooper() {
        if (mCommonThread == null || !mCommonThread.isAlive()) {
            mCommonThread = new HandlerThread(THREAD_NAME);
            mCommonThread.setPriority(Thread.NORM_PRIORITY);
            mCommonThread.start();
        }
        return mCommonThread.getLooper();
    }

    @Override
    public void onDestroy() {
        mService.unregisterEventListener(EVENT_ADD_VIDEO, this);
        mService.unregisterEventListener(EVENT_DELETE_VIDEO, this);
        mService.unregisterEventListener(CONNECTIVITY_CHANGE, this);
        // Quits the worker looper before stopping all uploads.
        Looper looper = getLooper();
        if (looper != null) {
            looper.quit();
        }
        mUploadHandler.stopAll();
    }

    @Override
    public void onStart() {
        // Resets the handler state first, then reloads tasks.
        mUploadHandler.resetState();
        mUploadHandler.updateTasks();
    }

    @Override
    public void onReceiveEvent(ISytarexService who, Intent action) {
        String act = action.getAction();
        // Only the connectivity action leads to a refresh; the add and delete events reach this
        // method but cause no work here.
        if (CONNECTIVITY_CHANGE.endsWith(act)) {
            mUploadHandler.updateTasks();
        }
    }

    @Override
    public void onReceiveAction(Intent action) {

    }

    @Override
    public void onEventSent(Intent event) {

    }

    @Override
    public long needKeepService() {
        return 0;
    }

    private ContentResolver getResolver() {
        if (mResolver == null) {
            mResolver = mService.getContentResolver();
        }
        return mResolver;
    }

    @Override
    public boolean uploadItem(boolean only3g, String qID, String iID, String path,String title) {
        // Returns false with nothing written when the file does not exist; otherwise the size is
        // taken from the file at queue time.
        File f = new File(path);
        if(f.exists()){
            long fileSize = f.length();
            ContentValues values = new ContentValues();
            values.put(IVideoDefines.PATH, path);
            values.put(IVideoDefines.QUESTION_ID, qID);
            values.put(IVideoDefines.INTERVIEW_ID, iID);
            values.put(IVideoDefines.STATUS, IVideoDefines.STATUS_WAITING);
            values.put(IVideoDefines.CREATE_TIME,System.currentTimeMillis());
            values.put(IVideoDefines.TITLE, title);
            values.put(IVideoDefines.FILE_SIZE,fileSize);
            // only3g true maps to NET_TYPE_ALL (1) and false maps to NET_TYPE_WIFI (0).
            int type = only3g ? IVideoDefines.NET_TYPE_ALL : IVideoDefines.NET_TYPE_WIFI;
            values.put(IVideoDefines.NET_TYPE,type);
            getResolver().insert(UploadTask.getContentUri(), values);
            // Runs after the insert, so the handler can see the new row.
            mUploadHandler.updateTasks();
            return true;
        }
        return false;
    }
}
