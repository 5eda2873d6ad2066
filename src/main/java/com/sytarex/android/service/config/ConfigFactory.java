/*
 * Provides one process-wide Config, built lazily on first request with double-checked locking. The
 * class name comes from the "MID_CONFIG" meta-data entry of the application's manifest, or from a
 * fixed default name when that entry is absent. The class is loaded by reflection through a
 * constructor taking Context, and if loading fails a private DefaultConfig is used instead.
 */
package com.sytarex.android.service.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.sytarex.android.service.ISytarexServiceDefines;

import java.io.File;
import java.lang.reflect.Constructor;

public final class ConfigFactory {
    private final static String LOG_TAG = "ConfigFactory";
    private final static String DEF_CONFIG_NAME = "cn.kuaipan.android.MidConfig";
    
    /**
     * Volatile so that a thread which sees a non-null value also sees the fully constructed
     * Config.
     */
    private volatile static Config sConfig = null;
    
    public static Config getConfig(Context context) {
        Config ins = sConfig;
        if (ins == null) {
            synchronized (ConfigFactory.class) {
                // Read again under the lock so that two threads which both saw null build only one
                // instance.
                ins = sConfig;
                if (ins == null) {
                    ins = createConfig(context);
                    sConfig = ins;
                }
            }
        }
        return ins;
    }
    
    private static Config createConfig(Context context) {
        String className = null;

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Any failure here, such as a null metaData bundle when the manifest has no meta-data,
            // leaves className null.
            className = ai.metaData.getString("MID_CONFIG");

        } catch (Exception e) {

        }
        if (TextUtils.isEmpty(className)) {
            Log.i(LOG_TAG, "Not define KSC_MID_CONFIG meta-data in AndroidManifest.xml");
            className = DEF_CONFIG_NAME;
        }
        try {
            Class<?> cls = Class.forName(className);
            // getConstructor finds only a public (Context) constructor; a missing one, a
            // constructor that throws, or a class that is not a Config all end in the catch below.
            Constructor<?> c = cls.getConstructor(Context.class);
            return (Config) c.newInstance(context);
        } catch (Throwable e) {
            Log.w(LOG_TAG, "Failed load cofig from " + className, e);
        }
        return new DefaultConfig(context);
    }

    /**
     * Used when no configured class can be built. It stores under "sytarex" on external storage.
     */
    private static class DefaultConfig extends Config {
        
        private DefaultConfig(Context context) {
            super(context);
        }

        @Override
		public String getLocalFileRoot() {
        	File root = new File (Environment.getExternalStorageDirectory(), "sytarex");
        	return root.getPath();
		}
		
		@Override
        public String getActionPrefix() {
            return "com.sytarex.android";
        }

        @Override
        public String[] getRequireServices() {
            return new String[] { 
                    ISytarexServiceDefines.OFFLINE_INTERVIEW_SERVICE,
                    ISytarexServiceDefines.OFFLINE_TRANS_SERVICE,
                    ISytarexServiceDefines.ONLINE_INTERVIEW_SERVICE
                    };
        }
    }
}
