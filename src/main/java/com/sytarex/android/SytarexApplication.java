/*
 * Application entry point. It installs a crash handler, sets the Firebase context and, in the main
 * process only, creates the service manager and registers the TransNotifyObserver receiver with
 * its own intent filter. The process check comes first in onCreate because the service setup
 * depends on its result. The static instance is set in attachBaseContext, before onCreate, so
 * other code can reach the application early through getInstance.
 */
package com.sytarex.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.firebase.client.Firebase;
import com.sytarex.android.service.ServiceManager;
import com.sytarex.android.service.trans.TransNotifyObserver;
import com.sytarex.utils.ContextUtils;

import java.util.List;

public class SytarexApplication extends Application implements ServiceManager.ServiceCallback {
    private final static String LOG_TAG = "SytarexApplication";
    private final static String CRASH_LOG = "CRASH_LOG";

    private ServiceManager mServiceManager;

    private static SytarexApplication sInstance;

    /**
     * Defaults to true, so a process that is not found in the running list is treated as the main
     * process.
     */
    private boolean mRunInUIProcess = true;

    private TransNotifyObserver mObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        checkRunningProcess();
        setUncaughtExceptionHandler();
		Firebase.setAndroidContext(this);
        if (mRunInUIProcess) {
            // Passes this as the callback; both callback methods below are empty.
            mServiceManager = new ServiceManager(this, this);
            initTransNotification();
        }
    }

    private void initTransNotification() {
        mObserver = new TransNotifyObserver(this);
        registerReceiver(mObserver, mObserver.getIntentFilter());
    }

    private void setUncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A previous default of this same type is not chained, so installing again does not wrap
        // one of these handlers inside another.
        if(oldHandler instanceof SytarexUncaughtExceptionHandler){
            oldHandler = null;
        }
        Thread.UncaughtExceptionHandler defaultHandler = new SytarexUncaughtExceptionHandler(oldHandler);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        // Also set on the calling thread itself; a thread's own handler takes precedence over the
        // default.
        Thread.currentThread().setUncaughtExceptionHandler(defaultHandler);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here rather than in onCreate so getInstance already works while content providers
        // are created, which happens before Application.onCreate.
        sInstance = this;
        ContextUtils.init(this);
    }

    public static SytarexApplication getInstance() {
        return sInstance;
    }

    /**
     * Returns null in any process other than the main one, since the manager is only built there.
     */
    public ServiceManager getServiceManager() {
        return mServiceManager;
    }

    @Override
    public void onServiceConnected() {

    }

    @Override
    public void onServiceDisconnected() {

    }

    private void checkRunningProcess() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> infos = activityManager
                .getRunningAppProcesses();
        int pid = android.os.Process.myPid();
        ActivityManager.RunningAppProcessInfo info = null;
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : infos) {
            if (runningAppProcessInfo.pid == pid) {
                info = runningAppProcessInfo;
                break;
            }
        }
        if (info != null) {
            // Only a process named exactly after the package counts as main. A process named with
            // the package plus a colon suffix gives false.
            mRunInUIProcess = TextUtils.equals(info.processName,
                    getPackageName());
            Log.v(LOG_TAG, "Process: " + info.processName + " started");
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver(mObserver);
    }
}
