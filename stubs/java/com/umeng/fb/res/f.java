// Stand-in for the umeng feedback SDK's layout lookup: a(context) is the conversation screen's layout.
package com.umeng.fb.res;

import android.content.Context;

import com.umeng.fb.util.Res;

public class f {

    public static int a(Context context) {
        return Res.get(context, "layout", "umeng_fb_activity_conversation");
    }
}
