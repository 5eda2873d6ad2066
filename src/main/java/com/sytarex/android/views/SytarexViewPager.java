package com.sytarex.android.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that never intercepts touch events from its children.
 */
public class SytarexViewPager extends ViewPager {

    public SytarexViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children always receive every touch; the pager pages only on events they leave
        // unhandled.
        return false;
    }

}
