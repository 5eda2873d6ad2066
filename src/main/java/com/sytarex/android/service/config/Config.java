/*
 * Abstract base for per-app service settings: file storage root, action-name prefix, required
 * services, a service notification, a log duration and a background-data flag. Subclasses must
 * supply getActionPrefix and may override the other hooks, whose defaults return null, 0 or false.
 * getStoreRoot asks getLocalFileRoot once, creates the directory and caches it, and getAction
 * builds action strings from the prefix.
 */
package com.sytarex.android.service.config;

import android.app.Notification;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sytarex.android.service.SytarexService;
import com.sytarex.utils.FileUtils;

import java.io.File;

public abstract class Config {
    private static final String LOG_TAG = "Config";
    final static private String ACTION_EMPTY = "EMPTY";
    
    protected final Context mContext;
    /**
     * Null until the first getStoreRoot call; after that, getLocalFileRoot is not consulted again.
     */
    private File mStoreRoot = null;
    
    public Config(Context context) {
        mContext = context;
    }
    
    public String getLocalFileRoot() {
    	//overwrite for SD card storage
        return FileUtils.getExternalDataDir(mContext, false).toString();
    }
    
    public final File getStoreRoot() {
        if (mStoreRoot != null) {
            return mStoreRoot;            
        }
        File root = null;
        String path = getLocalFileRoot();
        // An overriding getLocalFileRoot that returns null or an empty string falls back to the
        // default external data directory.
        if (TextUtils.isEmpty(path)) {
            Log.w(LOG_TAG, "Store path from Appliction is empty, reset to default.");
            root = FileUtils.getExternalDataDir(mContext, false);
        } else {
            root = new File(path);
        }
        if (!root.exists()) {
            root.mkdirs();
        }
        mStoreRoot = root;
        return root;
    }
    
    public abstract String getActionPrefix();
    
    public String[] getRequireServices() {
        return null;
    }
    
    /**
     * A null or empty suffix becomes "EMPTY", so the result always has the form prefix.suffix. For
     * example, prefix "com.sytarex.android" with suffix "" gives "com.sytarex.android.EMPTY".
     */
    public final String getAction(String suffix) {
        if (TextUtils.isEmpty(suffix)) {
            suffix = ACTION_EMPTY;
        }
        return getActionPrefix() + "." + suffix;
    }
 
    public Notification createNotification(SytarexService service) {
        return null;
    }
    
    public long reportLogExistDuration() {
        return 0;
    }

    public boolean isBackgroundDataDisabled() {
        return false;
    }
}
