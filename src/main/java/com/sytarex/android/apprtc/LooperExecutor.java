/*
 * Serial executor on an Android HandlerThread; every method holds the instance lock, so the
 * running flag, the thread and the handler change together.
 */
package com.sytarex.android.apprtc;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.Executor;

/**
 * Runs tasks one at a time, in order, on its own looper thread.
 *
 * <p>execute() always posts, even from the looper thread itself, so a task queued from a callback
 * runs after that callback returns. requestStop() lets the tasks already queued run, then ends the
 * thread; tasks queued after it are dropped. requestStart() after a stop starts a new thread.
 */
public class LooperExecutor implements Executor {
    private static final String TAG = "LooperExecutor";
    private HandlerThread mThread;
    private Handler mHandler;
    private boolean mRunning = false;

    public synchronized void requestStart() {
        if (mRunning) {
            return;
        }
        // Each start makes a new thread, since a Java thread cannot be started twice.
        mThread = new HandlerThread("LooperExecutor");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mRunning = true;
    }

    public synchronized void requestStop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        // mThread is kept after the stop, so checkOnLooperThread compares against the ended thread
        // until the next start.
        mThread.quitSafely();
    }

    public synchronized boolean checkOnLooperThread() {
        return mThread != null && Thread.currentThread() == mThread;
    }

    @Override
    public synchronized void execute(Runnable command) {
        // Before the first start or after a stop, the task is logged and dropped, neither run nor
        // queued.
        if (!mRunning) {
            Log.w(TAG, "Running looper executor without calling requestStart()");
            return;
        }
        mHandler.post(command);
    }
}
