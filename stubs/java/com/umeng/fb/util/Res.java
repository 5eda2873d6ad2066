// Stand-in for the umeng feedback SDK's resource helper: resources are found by name in the app's package.
package com.umeng.fb.util;

import android.content.Context;

public class Res {
    private static String sPackageName;

    /**
     * The package whose resources are looked up; without it the context's own package is used.
     */
    public static void setPackageName(String packageName) {
        sPackageName = packageName;
    }

    public static int get(Context context, String type, String name) {
        String packageName = sPackageName != null ? sPackageName : context.getPackageName();
        return context.getResources().getIdentifier(name, type, packageName);
    }
}
