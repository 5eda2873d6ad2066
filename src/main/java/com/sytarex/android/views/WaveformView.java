package com.sytarex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the microphone's input level as a few sine waves across the view, taller the louder the
 * input. Each updateAmplitude (0 silent, 1 loud; clamped) redraws them, moved on a little.
 */
public class WaveformView extends View {
    private static final int WAVE_COUNT = 4;
    private static final float MIN_AMPLITUDE = 0.03f;
    private static final float FREQUENCY = 1.5f;
    private static final float PHASE_SHIFT = -0.25f;
    private static final int WAVE_COLOR = 0xFF3FA9F5;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private float mAmplitude = MIN_AMPLITUDE;
    private float mPhase = 0;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mPaint.setColor(WAVE_COLOR);
    }

    public void updateAmplitude(float amplitude) {
        mAmplitude = Math.max(MIN_AMPLITUDE, Math.min(amplitude, 1f));
        mPhase += PHASE_SHIFT;
        invalidate();
    }

    public float getAmplitude() {
        return mAmplitude;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        float middle = height / 2f;
        float maxAmplitude = middle - mPaint.getStrokeWidth();
        for (int i = 0; i < WAVE_COUNT; i++) {
            // The first wave is the tallest and most opaque; the others fade out behind it.
            float progress = 1f - (float) i / WAVE_COUNT;
            float normedAmplitude = (1.5f * progress - 0.5f) * mAmplitude;
            mPaint.setAlpha((int) (255 * (0.3f + 0.7f * progress)));
            mPath.reset();
            for (int x = 0; x <= width; x += 4) {
                float position = (float) x / width;
                // Pinned at both ends, full height in the middle.
                float scaling = 1f - (2f * position - 1f) * (2f * position - 1f);
                float y = (float) (scaling * maxAmplitude * normedAmplitude
                        * Math.sin(2 * Math.PI * position * FREQUENCY + mPhase)) + middle;
                if (x == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            canvas.drawPath(mPath, mPaint);
        }
    }
}
