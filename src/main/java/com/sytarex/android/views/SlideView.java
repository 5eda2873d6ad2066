/*
 * Draws a hint text and a draggable slider drawable, and turns horizontal drags that start on the
 * slider into an offset between 0 and the slidable length. On release the offset and the fling
 * speed from a VelocityTracker decide between finishing and resetting, and the done state blocks
 * further touches. Sizes, margins and thresholds all come from the SlideView styled attributes
 * read once in the constructor.
 */
package com.sytarex.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.sytarex.android.R;

/**
 * Slide-to-confirm control: a slider drawn over a hint text, dragged to the right. Released past
 * effectiveLength, or flung faster than effectiveVelocity (pixels per second), it snaps to the end
 * and calls SlideListener.onDone; otherwise it goes back. It stays at the end until reset().
 * The hint text fades as the slider moves.
 */
public class SlideView extends View {

    public interface SlideListener {
        void onDone();
    }

    private String mMaskText;
    private float mMaskTextMarginLeft;
    private float mMaskTextMarginTop;
    private Drawable mSlider;
    private int mSliderMarginLeft;
    private int mSliderMarginTop;
    /**
     * The furthest the slider moves from its start.
     */
    private int mSlidableLength;
    /**
     * Defaults to mSlidableLength, so without the attribute the slider must be dragged the whole
     * way.
     */
    private int mEffectiveLength;
    /**
     * Width of the slider itself, which is also the area a drag starts from.
     */
    private int mSlideBarWidth;
    /**
     * Defaults to Float.MAX_VALUE, so without the attribute no fling counts and only distance
     * finishes the slide.
     */
    private float mEffectiveVelocity;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SlideListener mListener;
    private VelocityTracker mVelocityTracker;
    /**
     * Current slider shift in pixels, kept between 0 and mSlidableLength by the move handler.
     */
    private int mOffset = 0;
    /**
     * Touch x minus the offset at the press, so x - mDownX keeps the grabbed point under the
     * finger while dragging.
     */
    private float mDownX;
    private boolean mDragging = false;
    private boolean mDone = false;

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideView);
        mMaskText = a.getString(R.styleable.SlideView_maskText);
        // The 16 default is in pixels, since getDimension returns its default unchanged.
        mTextPaint.setTextSize(a.getDimension(R.styleable.SlideView_maskTextSize, 16));
        mMaskTextMarginLeft = a.getDimension(R.styleable.SlideView_maskTextMarginLeft, 0);
        mMaskTextMarginTop = a.getDimension(R.styleable.SlideView_maskTextMarginTop, 0);
        mSlider = a.getDrawable(R.styleable.SlideView_slider);
        mSliderMarginLeft = a.getDimensionPixelOffset(R.styleable.SlideView_sliderMarginLeft, 0);
        mSliderMarginTop = a.getDimensionPixelOffset(R.styleable.SlideView_sliderMarginTop, 0);
        mSlidableLength = a.getDimensionPixelOffset(R.styleable.SlideView_slidableLength, 0);
        mEffectiveLength = a.getDimensionPixelOffset(R.styleable.SlideView_effectiveLength, mSlidableLength);
        mSlideBarWidth = a.getDimensionPixelSize(R.styleable.SlideView_slideBarWidth,
                mSlider != null ? mSlider.getIntrinsicWidth() : 0);
        mEffectiveVelocity = a.getDimension(R.styleable.SlideView_effectiveVelocity, Float.MAX_VALUE);
        a.recycle();
        mTextPaint.setColor(Color.WHITE);
    }

    public void setSlideListener(SlideListener listener) {
        mListener = listener;
    }

    /**
     * Puts the slider back at its start and makes it draggable again.
     */
    public void reset() {
        mOffset = 0;
        mDragging = false;
        mDone = false;
        invalidate();
    }

    private int getSliderHeight() {
        if (mSlider != null && mSlider.getIntrinsicHeight() > 0) {
            return mSlider.getIntrinsicHeight();
        }
        // With no intrinsic height the slider fills the view height less the top margin on both
        // sides.
        return Math.max(0, getHeight() - 2 * mSliderMarginTop);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: margin 10, slidable 200 and bar width 60 with no padding give a desired width
        // of 270.
        int width = getPaddingLeft() + mSliderMarginLeft + mSlidableLength + mSlideBarWidth + getPaddingRight();
        int sliderHeight = mSlider != null ? Math.max(0, mSlider.getIntrinsicHeight()) : 0;
        int height = getPaddingTop() + 2 * mSliderMarginTop + sliderHeight + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMaskText != null) {
            float progress = mSlidableLength > 0 ? (float) mOffset / mSlidableLength : 0;
            // The text fades linearly: an offset of 100 over a slidable length of 200 gives alpha
            // 127.
            mTextPaint.setAlpha((int) (255 * (1 - Math.min(1f, progress))));
            canvas.drawText(mMaskText, getPaddingLeft() + mMaskTextMarginLeft,
                    getPaddingTop() + mMaskTextMarginTop - mTextPaint.ascent(), mTextPaint);
        }
        if (mSlider != null) {
            int left = getPaddingLeft() + mSliderMarginLeft + mOffset;
            int top = getPaddingTop() + mSliderMarginTop;
            mSlider.setBounds(left, top, left + mSlideBarWidth, top + getSliderHeight());
            mSlider.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mDone) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int left = getPaddingLeft() + mSliderMarginLeft + mOffset;
                // Presses outside the slider's horizontal span return false so the rest of the
                // gesture goes elsewhere.
                if (event.getX() < left || event.getX() > left + mSlideBarWidth) {
                    return false;
                }
                mDragging = true;
                mDownX = event.getX() - mOffset;
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                // Keeps scrolling parents from taking over the gesture while the slider is held.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                // Example: with mDownX 40 and slidable length 200, x 300 gives 260, clamped to
                // 200; x 20 gives 0.
                mOffset = (int) Math.max(0, Math.min(mSlidableLength, event.getX() - mDownX));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) {
                    return false;
                }
                mDragging = false;
                mVelocityTracker.addMovement(event);
                // Units of 1000 give pixels per second, the unit of mEffectiveVelocity.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // A cancel never finishes the slide, whatever the offset or speed.
                boolean done = event.getActionMasked() == MotionEvent.ACTION_UP
                        && (mOffset >= mEffectiveLength || velocity >= mEffectiveVelocity);
                if (done) {
                    // Snaps to the far end and sets mDone, so onTouchEvent returns false until
                    // reset() is called.
                    mOffset = mSlidableLength;
                    mDone = true;
                    invalidate();
                    if (mListener != null) {
                        mListener.onDone();
                    }
                } else {
                    reset();
                }
                return true;
            default:
                // Other actions, such as extra pointers, are consumed only during a drag.
                return mDragging;
        }
    }
}
