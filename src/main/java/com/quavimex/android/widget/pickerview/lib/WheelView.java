/*
 * Keeps one scroll offset in pixels, and the current item, the drawing and the snapping all follow
 * from it. Touch moves change the offset directly. Release starts a Scroller fling or a short
 * scroll whose end is snapped to a whole item, and computeScroll then steps the offset each frame.
 * Once that settle finishes, a cyclic offset is brought back to its first lap and the listener is
 * called. setAdapter, setCyclic and setTextSize each keep the current index across the change.
 */
package com.quavimex.android.widget.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.quavimex.android.widget.pickerview.adapter.NumericWheelAdapter;
import com.quavimex.android.widget.pickerview.listener.OnItemSelectedListener;

/**
 * A vertical list of numbers that scrolls and flings, then snaps so one item sits between the two
 * divider lines in the middle; that item is the current one. A cyclic wheel wraps from its last
 * item to its first.
 */
public class WheelView extends View {

    /**
     * The measured height fits five rows, so two items show above and two below the middle one.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int TEXT_COLOR_CENTER = 0xFF2A2A2A;
    private static final int TEXT_COLOR_OUTER = 0xFFA8A8A8;

    private NumericWheelAdapter mAdapter;
    private OnItemSelectedListener mOnItemSelectedListener;
    private boolean mCyclic = true;
    /**
     * Only the horizontal part is read when drawing.
     */
    private int mGravity = Gravity.CENTER;
    /**
     * Twice the text size in pixels, set by setTextSize. It is 0 only before the constructor calls
     * setTextSize.
     */
    private int mItemHeight;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDividerPaint = new Paint();

    /** Scroll position in pixels: item i is in the middle at i * mItemHeight. */
    private int mOffset;
    /**
     * The finger's last y, advanced only by the whole pixels applied, so the fractions carry over
     * to the next move.
     */
    private float mLastY;
    /**
     * True from a touch release until the Scroller finishes, so each settle reports the result
     * once.
     */
    private boolean mSettling;
    private final Scroller mScroller;
    /**
     * Exists only during a gesture: obtained on the first event and recycled on release.
     */
    private VelocityTracker mVelocityTracker;
    private final int mMinFlingVelocity;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        mDividerPaint.setColor(0xFFD5D5D5);
        mDividerPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        // Also sets the first item height. At this point the item height is still 0, so
        // getCurrentItem gives 0 and the offset starts at 0.
        setTextSize(18);
    }

    /**
     * Re-applies the current index under the new item count. A non-cyclic wheel at index 30 with
     * 28 new items clamps to 27, and a cyclic one wraps to 2.
     */
    public void setAdapter(NumericWheelAdapter adapter) {
        mAdapter = adapter;
        setCurrentItem(getCurrentItem());
    }

    public NumericWheelAdapter getAdapter() {
        return mAdapter;
    }

    public void setCyclic(boolean cyclic) {
        // Re-applied so that a wheel switched to non-cyclic clamps into its range.
        mCyclic = cyclic;
        setCurrentItem(getCurrentItem());
    }

    /**
     * Horizontal placement of the numbers: Gravity.CENTER, LEFT or RIGHT.
     */
    public void setGravity(int gravity) {
        mGravity = gravity;
        invalidate();
    }

    /**
     * Text size in sp; items are twice as tall as the text.
     */
    public void setTextSize(float size) {
        // The index is read before the item height changes, so the offset can be rescaled to keep
        // the same item in the middle.
        int current = getCurrentItem();
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()));
        // At 18sp with text of 36px, an item is 72px tall and the view wants 360px plus padding.
        mItemHeight = (int) (mTextPaint.getTextSize() * 2);
        mOffset = current * mItemHeight;
        requestLayout();
        invalidate();
    }

    public void setDividerColor(int color) {
        mDividerPaint.setColor(color);
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    private int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    public int getCurrentItem() {
        int count = getItemsCount();
        if (count == 0 || mItemHeight == 0) {
            return 0;
        }
        // Rounds to the nearest item: offset 100 with 72px items gives 1.39, so item 1. A cyclic
        // wheel with 12 items maps index -1 to 11.
        int index = Math.round((float) mOffset / mItemHeight);
        return mCyclic ? Math.floorMod(index, count) : Math.max(0, Math.min(count - 1, index));
    }

    /**
     * Moves to index at once, without telling the listener; a non-cyclic wheel clamps it.
     */
    public void setCurrentItem(int index) {
        // Any running fling is stopped and the settle flag cleared, so computeScroll neither
        // overwrites this offset nor reports it.
        mScroller.forceFinished(true);
        mSettling = false;
        int count = getItemsCount();
        if (!mCyclic && count > 0) {
            index = Math.max(0, Math.min(count - 1, index));
        }
        // A cyclic index is not reduced here; it is folded when read.
        mOffset = index * mItemHeight;
        invalidate();
    }

    /**
     * A cyclic wheel's bounds are half of the int range, so in practice it has no end while
     * staying far from the int limits; a non-cyclic wheel runs from item 0 to the last item.
     */
    private int minOffset() {
        return mCyclic ? Integer.MIN_VALUE / 2 : 0;
    }

    private int maxOffset() {
        return mCyclic ? Integer.MAX_VALUE / 2 : Math.max(0, getItemsCount() - 1) * mItemHeight;
    }

    /**
     * Rounds an offset to the nearest item, then clamps it: 100 with 72px items becomes 72.
     */
    private int snap(int offset) {
        int snapped = Math.round((float) offset / mItemHeight) * mItemHeight;
        return Math.max(minOffset(), Math.min(maxOffset(), snapped));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wide enough for four digits, such as a year.
        int width = (int) mTextPaint.measureText("0000") + getPaddingLeft() + getPaddingRight();
        int height = mItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        float x;
        switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                x = getPaddingLeft();
                break;
            case Gravity.RIGHT:
                mTextPaint.setTextAlign(Paint.Align.RIGHT);
                x = getWidth() - getPaddingRight();
                break;
            default:
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                x = getWidth() / 2f;
                break;
        }
        // The item at or just above the middle; floorDiv keeps this right for negative cyclic
        // offsets.
        int first = Math.floorDiv(mOffset, mItemHeight);
        // Items needed to fill half the height, plus one: a 360px view with 72px items gives 3.
        // Drawing the rows from first-3 to first+4 covers partly visible items at both edges.
        int rows = getHeight() / mItemHeight / 2 + 1;
        for (int row = first - rows; row <= first + rows + 1; row++) {
            int index = mCyclic ? Math.floorMod(row, count) : row;
            // A non-cyclic wheel leaves blank space beyond its first and last items.
            if (index < 0 || index >= count) {
                continue;
            }
            float itemCenterY = centerY + (float) row * mItemHeight - mOffset;
            // Only the item within half an item of the centre, between the dividers, gets the dark
            // colour.
            boolean inMiddle = Math.abs(itemCenterY - centerY) < mItemHeight / 2f;
            mTextPaint.setColor(inMiddle ? TEXT_COLOR_CENTER : TEXT_COLOR_OUTER);
            // Ascent is negative, so this moves the baseline until the glyphs are centred on the
            // item's centre.
            float baseline = itemCenterY - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(String.valueOf(mAdapter.getItem(index)), x, baseline, mTextPaint);
        }
        float top = centerY - mItemHeight / 2f;
        float bottom = centerY + mItemHeight / 2f;
        canvas.drawLine(0, top, getWidth(), top, mDividerPaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, mDividerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An empty wheel does not consume touches, so they pass on to other views.
        if (getItemsCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mSettling = false;
                mLastY = event.getY();
                // Stops a scrolling parent from taking over vertical drags on the wheel.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                int dy = (int) (event.getY() - mLastY);
                mLastY += dy;
                // A downward drag lowers the offset and shows earlier items; the result is kept
                // within the wheel's bounds.
                mOffset = Math.max(minOffset(), Math.min(maxOffset(), mOffset - dy));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocityY = (int) mVelocityTracker.getYVelocity();
                if (Math.abs(velocityY) > mMinFlingVelocity) {
                    // The velocity is negated because the offset moves against the finger. The
                    // fling's end is then snapped so that it stops on a whole item.
                    mScroller.fling(0, mOffset, 0, -velocityY, 0, 0, minOffset(), maxOffset());
                    mScroller.setFinalY(snap(mScroller.getFinalY()));
                } else {
                    // A slow release only glides to the nearest item.
                    mScroller.startScroll(0, mOffset, 0, snap(mOffset) - mOffset);
                }
                mSettling = true;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // The redraw drives computeScroll, which steps the scroll forward.
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // Copies each step of the fling or glide into the offset and asks for the next frame.
        if (mScroller.computeScrollOffset()) {
            mOffset = mScroller.getCurrY();
            invalidate();
        } else if (mSettling) {
            mSettling = false;
            // A cyclic wheel comes back to its first lap, so the offset never grows without end.
            mOffset = getCurrentItem() * mItemHeight;
            invalidate();
            if (mOnItemSelectedListener != null) {
                // Reports only settles that began with a touch release; setCurrentItem never
                // reaches this point.
                mOnItemSelectedListener.onItemSelected(getCurrentItem());
            }
        }
    }
}
