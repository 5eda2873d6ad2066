// Stand-in for the umeng analytics SDK: the static calls the app makes, only logged; nothing is collected or sent.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String LOG_TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.d(LOG_TAG, "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d(LOG_TAG, "onPause " + context.getClass().getName());
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(LOG_TAG, "onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(LOG_TAG, "onEvent " + eventId + " " + label);
    }
}
