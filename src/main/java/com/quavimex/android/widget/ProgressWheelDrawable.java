/*
 * Draws a loading spinner for Fresco. draw fits a square around the centre of the bounds, paints
 * the rim circle, then paints an arc whose start turns with elapsed time and whose length follows
 * the level. Each draw schedules the next through invalidateSelf, so the animation runs for as
 * long as the drawable keeps being drawn, and onLevelChange redraws at once when progress arrives.
 */
package com.quavimex.android.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavimex.android.R;

/**
 * Fresco's progress image for a SimpleDraweeView: a spinning arc on a faint ring, centred in the
 * view. Fresco reports download progress as the level (0 to 10000); the arc grows with it.
 */
public class ProgressWheelDrawable extends Drawable {

    private static final int MAX_LEVEL = 10000;
    /** Degrees turned per second. */
    private static final float SPIN_SPEED = 270f;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final float mRadius;
    /**
     * Time of the first draw, or -1 until then; the spin angle is measured from it.
     */
    private long mStartTime = -1;

    public ProgressWheelDrawable(SimpleDraweeView view) {
        float density = view.getResources().getDisplayMetrics().density;
        mRadius = 20 * density;
        float barWidth = 3 * density;
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setStrokeWidth(barWidth);
        mBarPaint.setColor(ContextCompat.getColor(view.getContext(), R.color.color_main));
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(barWidth);
        mRimPaint.setColor(0x33000000);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Shrinks the circle for small bounds so the stroke stays inside. For a 30x30 px view with
        // a 3 px stroke, the radius is 15 - 3 = 12 px.
        float radius = Math.min(mRadius, Math.min(bounds.width(), bounds.height()) / 2f - mBarPaint.getStrokeWidth());
        if (radius <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mStartTime < 0) {
            mStartTime = now;
        }
        // At 270 degrees a second, 2000 ms after the first draw the start angle is 540 mod 360 =
        // 180 degrees.
        float startAngle = ((now - mStartTime) * SPIN_SPEED / 1000f) % 360f;
        // The arc spans 40 degrees at level 0 and 320 degrees at level 10000; level 5000 gives 40
        // + 140 = 180.
        float sweep = 40f + 280f * getLevel() / MAX_LEVEL;

        mOval.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
                bounds.exactCenterX() + radius, bounds.exactCenterY() + radius);
        canvas.drawOval(mOval, mRimPaint);
        canvas.drawArc(mOval, startAngle, sweep, false, mBarPaint);
        // Keeps spinning for as long as Fresco shows the progress layer.
        invalidateSelf();
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        mBarPaint.setAlpha(alpha);
        // The rim keeps its 0x33 share of the alpha: 255 gives 51, and 128 gives 25 after integer
        // division.
        mRimPaint.setAlpha(alpha * 0x33 / 0xFF);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mBarPaint.setColorFilter(colorFilter);
        mRimPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
