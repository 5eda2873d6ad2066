/*
 * Composites a wrapped drawable and a mask drawable over the same bounds in two stacked offscreen
 * layers, so the mask's alpha cuts the drawable. Size, alpha and color filter come from or go to
 * the drawable only, and the mask receives nothing but the bounds.
 */
package android.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Draws a drawable through a mask: only where the mask is opaque does the drawable show, e.g. a
 * square picture cut to a round mask. Its size is the drawable's.
 */
public class MaskDrawable extends Drawable {
    private final Drawable mDrawable;
    private final Drawable mMask;
    private final Paint mMaskPaint = new Paint();

    public MaskDrawable(Drawable drawable, Drawable mask) {
        mDrawable = drawable;
        mMask = mask;
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mDrawable.setBounds(bounds);
        mMask.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The outer layer keeps the drawable apart from what the canvas already holds, so the
        // mask's DST_IN clears only the drawable and not the pixels beneath it.
        int count = canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, null);
        mDrawable.draw(canvas);
        // The mask is drawn in its own layer, which is then composited keeping the drawable only
        // where the mask has alpha.
        canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, mMaskPaint);
        mMask.draw(canvas);
        // Pops both layers: the mask layer is merged onto the drawable layer through mMaskPaint,
        // then the result is merged onto the canvas.
        canvas.restoreToCount(count);
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the areas the mask clears are transparent, whatever the drawable is.
        return PixelFormat.TRANSLUCENT;
    }
}
