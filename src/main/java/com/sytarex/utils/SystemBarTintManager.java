package com.sytarex.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar of an activity's window. When the window's theme makes the status bar
 * translucent, content runs under the system bars and getConfig() gives the height to pad it by.
 */
public class SystemBarTintManager {

    private final Window mWindow;
    private final SystemBarConfig mConfig;
    private boolean mStatusBarTintEnabled;

    public SystemBarTintManager(Activity activity) {
        mWindow = activity.getWindow();
        boolean translucent = (mWindow.getAttributes().flags
                & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        mConfig = new SystemBarConfig(activity, translucent);
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintEnabled = enabled;
    }

    /**
     * Takes a colour resource; does nothing until tinting is enabled.
     */
    @SuppressWarnings("deprecation")
    public void setStatusBarTintResource(int res) {
        if (mStatusBarTintEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mWindow.setStatusBarColor(mWindow.getContext().getResources().getColor(res));
        }
    }

    public SystemBarConfig getConfig() {
        return mConfig;
    }

    public static class SystemBarConfig {
        private final boolean mTranslucentStatusBar;
        private final int mStatusBarHeight;
        private final int mActionBarHeight;

        private SystemBarConfig(Activity activity, boolean translucentStatusBar) {
            mTranslucentStatusBar = translucentStatusBar;
            Resources res = activity.getResources();
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            mStatusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
            TypedValue tv = new TypedValue();
            mActionBarHeight = activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
                    ? TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics()) : 0;
        }

        /**
         * How far the content is overlapped at the top: the status bar, plus the action bar when
         * withActionBar, while the status bar is translucent; 0 otherwise.
         */
        public int getPixelInsetTop(boolean withActionBar) {
            if (!mTranslucentStatusBar) {
                return 0;
            }
            return mStatusBarHeight + (withActionBar ? mActionBarHeight : 0);
        }
    }
}
