package com.sytarex.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Application-wide facts about the installed package. The version is read once and cached.
 */
public class ContextUtils {

    private static String sAppVersion;

    /**
     * Called from Application.attachBaseContext, so the version is known before anything else asks.
     */
    public static void init(Context context) {
        sAppVersion = readAppVersion(context);
    }

    /**
     * The versionName of this package, or "" when it can't be read.
     */
    public static String getAppVersion(Context context) {
        if (sAppVersion == null) {
            sAppVersion = readAppVersion(context);
        }
        return sAppVersion;
    }

    private static String readAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
