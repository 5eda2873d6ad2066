// Stand-in for the umeng feedback SDK's id lookup: r(context) is the container the feedback fragment goes in.
package com.umeng.fb.res;

import android.content.Context;

import com.umeng.fb.util.Res;

public class e {

    public static int r(Context context) {
        return Res.get(context, "id", "umeng_fb_container");
    }
}
