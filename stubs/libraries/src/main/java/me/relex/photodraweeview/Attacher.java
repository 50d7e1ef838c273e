/** Stand-in for PhotoDraweeView (me.relex:photodraweeview, not served here): only the members this app calls. */
package me.relex.photodraweeview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

/** The zoom state of a PhotoDraweeView: a matrix driven by a scale and a gesture detector. */
public class Attacher {
    private static final float MIN_SCALE = 1f, MID_SCALE = 1.75f, MAX_SCALE = 3f;

    private final PhotoDraweeView mView;
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private OnViewTapListener mViewTapListener;
    private OnScaleChangeListener mScaleChangeListener;

    Attacher(PhotoDraweeView view) {
        mView = view;
        mScaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mViewTapListener != null) mViewTapListener.onViewTap(mView, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                // The zoom jumps here at once, whereas the library animates the change of scale on
                // a double tap.
                zoomTo(scale < MID_SCALE ? MID_SCALE : scale < MAX_SCALE ? MAX_SCALE : MIN_SCALE, e.getX(), e.getY());
                return true;
            }

            // No fling is handled here, so the photo stops when the finger lifts, while the
            // library keeps it moving after a fling.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() <= MIN_SCALE) return false;
                mMatrix.postTranslate(-distanceX, -distanceY);
                keepInBounds();
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) { mViewTapListener = listener; }

    public void setOnScaleChangeListener(OnScaleChangeListener listener) { mScaleChangeListener = listener; }

    Matrix getDrawMatrix() { return mMatrix; }

    float getScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    void reset() {
        mMatrix.reset();
        mView.invalidate();
    }

    boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) mGestureDetector.onTouchEvent(event);
        // while zoomed, drags move the photo instead of paging a parent pager
        ViewParent parent = mView.getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
        return true;
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        float factor = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale)) / getScale();
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepInBounds();
        if (mScaleChangeListener != null) mScaleChangeListener.onScaleChange(factor, focusX, focusY);
    }

    /** Keeps the zoomed photo covering the whole view. */
    private void keepInBounds() {
        RectF rect = new RectF(0, 0, mView.getWidth(), mView.getHeight());
        mMatrix.mapRect(rect);
        float dx = rect.left > 0 ? -rect.left : rect.right < mView.getWidth() ? mView.getWidth() - rect.right : 0;
        float dy = rect.top > 0 ? -rect.top : rect.bottom < mView.getHeight() ? mView.getHeight() - rect.bottom : 0;
        mMatrix.postTranslate(dx, dy);
        mView.invalidate();
    }
}
