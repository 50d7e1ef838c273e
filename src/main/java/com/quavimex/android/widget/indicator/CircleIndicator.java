/*
 * Draws one fixed-size drawable per page, spaced evenly in a row that is centred inside the
 * padding. The drawable at the selected index is the filled one. The count sets both the measured
 * width and the number of dots, and one page-change listener moves the selection and redraws.
 * setViewPager wires that listener to a ViewPager; other pagers can feed it through
 * getOnPageChangeListener().
 */
package com.quavimex.android.widget.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.quavimex.android.R;

/**
 * A row of page dots, centred, with the current page's dot filled. It follows a ViewPager given
 * to setViewPager, or any pager that reports to getOnPageChangeListener() after setItemsnumber.
 * Page positions past the count wrap around, as in looping banners.
 */
public class CircleIndicator extends View {

    private final Drawable mSelectedDot;
    private final Drawable mDot;
    /**
     * Dot size and gap are both 8dp, turned into pixels once. At density 2 each is 16px.
     */
    private final int mDotSize;
    private final int mDotSpacing;
    private int mCount;
    private int mSelected;

    /**
     * A single listener instance, so it can be removed and added again without being registered
     * twice.
     */
    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (mCount > 0) {
                // The modulo folds looping positions back onto the dots: with 4 dots, page 9
                // selects dot 1. Without dots the position is ignored, which avoids division by
                // zero.
                mSelected = position % mCount;
                invalidate();
            }
        }
    };

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mDotSize = (int) (8 * density);
        mDotSpacing = (int) (8 * density);
        mSelectedDot = ContextCompat.getDrawable(context, R.drawable.filled_dot);
        mDot = ContextCompat.getDrawable(context, R.drawable.empty_dot);
    }

    public void setViewPager(ViewPager viewPager) {
        PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter shows no dots.
        setItemsnumber(adapter == null ? 0 : adapter.getCount());
        // Removing before adding lets setViewPager be called again on the same pager without a
        // second registration.
        viewPager.removeOnPageChangeListener(mOnPageChangeListener);
        viewPager.addOnPageChangeListener(mOnPageChangeListener);
        // Syncs the dots to the page already showing, since no page-select event comes until the
        // user pages.
        mOnPageChangeListener.onPageSelected(viewPager.getCurrentItem());
    }

    public void setItemsnumber(int count) {
        mCount = count;
        // Keeps the selection on an existing dot when the count shrinks.
        if (mSelected >= count) {
            mSelected = 0;
        }
        // The width depends on the count, so a new layout pass is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    public ViewPager.OnPageChangeListener getOnPageChangeListener() {
        return mOnPageChangeListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is count times size plus the gaps between dots: 3 dots of 16px with 16px gaps give
        // 80px plus padding. With a count of 0 the sum is minus one gap, so it is clamped to 0.
        int width = getPaddingLeft() + getPaddingRight() + Math.max(0, mCount * mDotSize + (mCount - 1) * mDotSpacing);
        int height = getPaddingTop() + getPaddingBottom() + mDotSize;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCount <= 0) {
            return;
        }
        int rowWidth = mCount * mDotSize + (mCount - 1) * mDotSpacing;
        // The row is centred in the space left after padding, and the top is centred the same way
        // vertically.
        int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - mDotSize) / 2;
        for (int i = 0; i < mCount; i++) {
            Drawable dot = i == mSelected ? mSelectedDot : mDot;
            // Dot i starts one dot plus one gap further right than dot i-1.
            int x = left + i * (mDotSize + mDotSpacing);
            dot.setBounds(x, top, x + mDotSize, top + mDotSize);
            dot.draw(canvas);
        }
    }
}
