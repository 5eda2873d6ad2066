/*
 * Sizes and positions itself to cover a chosen view: measuring copies that view's size, and layout
 * moves this one by translation onto that view's place.
 */
package com.sytarex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A transparent cover laid over another view, its parent in setParent: it takes that view's size
 * and position, so while it is shown, a tap on the view lands on the cover (its click listener)
 * instead of on the view's own content.
 */
public class FloatView extends View {
    private View mParent;

    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParent(View parent) {
        mParent = parent;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams params = mParent != null ? mParent.getLayoutParams() : null;
        // Only positive sizes count, so MATCH_PARENT and WRAP_CONTENT, which are negative, fall
        // through to the view's actual size, and with neither known normal measuring applies.
        if (params != null && params.width > 0 && params.height > 0) {
            setMeasuredDimension(params.width, params.height);
        } else if (mParent != null && mParent.getWidth() > 0 && mParent.getHeight() > 0) {
            setMeasuredDimension(mParent.getWidth(), mParent.getHeight());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mParent != null) {
            // getLeft and getTop are relative to each view's own parent, so the cover lines up
            // when both views share a container; it follows later moves only on the next layout.
            setTranslationX(mParent.getLeft() + mParent.getTranslationX() - left);
            setTranslationY(mParent.getTop() + mParent.getTranslationY() - top);
        }
    }
}
