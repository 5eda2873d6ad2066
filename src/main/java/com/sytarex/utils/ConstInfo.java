package com.sytarex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * Facts about the app and the device that every request reports. The device id is made once and
 * kept in the "const_info" preferences, so it stays the same across runs.
 */
public class ConstInfo {

    public enum ConstKey {
        APP_VERSION,
        SDK_VERSION,
        CHANNEL,
        DEVICE_ID,
        DEVICE_MODEL,
        APP_PACKAGE,
        PHONE_LANGUAGE
    }

    private static final String PREFERENCE_NAME = "const_info";
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * Application meta-data naming the distribution channel; null when the manifest has none.
     */
    private static final String META_CHANNEL = "UMENG_CHANNEL";

    public static String getValue(Context context, ConstKey key) {
        switch (key) {
            case APP_VERSION:
                return ContextUtils.getAppVersion(context);
            case SDK_VERSION:
                return String.valueOf(Build.VERSION.SDK_INT);
            case CHANNEL:
                return getChannel(context);
            case DEVICE_ID:
                return getDeviceId(context);
            case DEVICE_MODEL:
                return Build.MODEL;
            case APP_PACKAGE:
                return context.getPackageName();
            case PHONE_LANGUAGE:
                return Locale.getDefault().getLanguage();
            default:
                return null;
        }
    }

    private static String getChannel(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return ai.metaData == null ? null : ai.metaData.getString(META_CHANNEL);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The platform's ANDROID_ID, or a random UUID where the platform gives none; stored on first use.
     */
    private static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
            }
            prefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }
}
