// Stand-in for the umeng update SDK: the update check is only logged; no server is asked and no prompt is shown.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
    private static final String LOG_TAG = "UmengUpdateAgent";

    public static void update(Context context) {
        Log.d(LOG_TAG, "update check skipped for " + context.getPackageName());
    }
}
