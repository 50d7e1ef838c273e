/*
 * dispatchTouchEvent feeds every event of a gesture into one VelocityTracker and resets the down
 * point. onInterceptTouchEvent and onTouchEvent share mDragging and mCloseOnTap to decide whether
 * the children or this layout handle the events. A drag starts once the finger moves horizontally
 * past the touch slop, and it moves the scroll offset between 0 and the menu width. On release,
 * settle animates the rest of the way through the Scroller, which computeScroll steps once each
 * frame. The open state is just a positive scrollX, so any call that scrolls the layout changes
 * it.
 */
package com.quavimex.android.swipemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.quavimex.android.R;

/**
 * A list row with a content view (id smContentView) and a menu (id smMenuViewRight) laid out just
 * past its right edge. Dragging the row to the left scrolls the menu into view; on release it
 * opens or closes fully. A tap on the content of an open row closes the menu instead of clicking
 * the row.
 */
public class SwipeHorizontalMenuLayout extends FrameLayout {

    private static final int SCROLL_DURATION = 250;

    /**
     * Each new animation or drag stops the running one first, so two never run at once.
     */
    private final Scroller mScroller;
    private final int mTouchSlop;
    /**
     * Four times the system minimum, so only a clearly fast fling overrides the half-open rule in
     * settle.
     */
    private final int mMinFlingVelocity;
    /**
     * Obtained on the first event and then reused; each new gesture clears it instead of recycling
     * it.
     */
    private VelocityTracker mVelocityTracker;
    private boolean mSwipeEnable = true;
    private boolean mDragging;
    /**
     * True for a gesture that began on the visible content of an open row; such a gesture closes
     * the menu and never reaches the row's click handling.
     */
    private boolean mCloseOnTap;
    private float mDownX;
    private float mDownY;
    /**
     * Advanced only by the whole pixels already scrolled, so the fractions carry over into the
     * next move.
     */
    private float mLastX;

    public SwipeHorizontalMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeHorizontalMenuLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeHorizontalMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    /**
     * A disabled row closes its menu at once and ignores drags.
     */
    public void setSwipeEnable(boolean swipeEnable) {
        mSwipeEnable = swipeEnable;
        if (!swipeEnable) {
            mScroller.forceFinished(true);
            // Stopping the Scroller first keeps a running animation from moving the row again on
            // the next frame.
            scrollTo(0, 0);
        }
    }

    public boolean isMenuOpen() {
        // Any offset counts, so a row left half dragged is also open.
        return getScrollX() > 0;
    }

    public void smoothOpenMenu() {
        smoothScrollTo(getMenuWidth());
    }

    public void smoothCloseMenu() {
        smoothScrollTo(0);
    }

    private void smoothScrollTo(int x) {
        mScroller.forceFinished(true);
        // The animation starts from the current offset, so a close issued during an opening runs
        // back from where the row is.
        mScroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, SCROLL_DURATION);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            // Posting another redraw makes computeScroll run again on the next frame until the
            // Scroller finishes.
            postInvalidate();
        }
    }

    private int getMenuWidth() {
        View menu = findViewById(R.id.smMenuViewRight);
        // The measured width is 0 before the first measure pass, so an open call made before
        // layout does not move the row.
        return menu == null ? 0 : menu.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View menu = findViewById(R.id.smMenuViewRight);
        if (menu != null) {
            // The menu starts at the layout's own width, just outside the visible area, so
            // scrolling by its width reveals it; the parent layout's top and bottom for it are
            // kept.
            int menuLeft = right - left;
            menu.layout(menuLeft, menu.getTop(), menuLeft + menu.getMeasuredWidth(), menu.getBottom());
        }
    }

    /**
     * A recycled row comes back closed.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mScroller.forceFinished(true);
        scrollTo(0, 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
            // The down point is kept for the slop test in startDragIfHorizontal.
            mDownX = mLastX = ev.getX();
            mDownY = ev.getY();
            mDragging = false;
            mCloseOnTap = false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The visible part of the content ends where the open menu begins.
                mCloseOnTap = isMenuOpen() && ev.getX() < getWidth() - getScrollX();
                // Example: a width of 1000 and an open 300 px menu put the menu at x 700 to 1000;
                // a down at x 650 starts a closing tap, while one at x 800 reaches the menu's own
                // buttons.
                return mCloseOnTap;
            case MotionEvent.ACTION_MOVE:
                return startDragIfHorizontal(ev);
            default:
                // For up and cancel, the children keep the gesture unless a drag has begun.
                return mDragging;
        }
    }

    private boolean startDragIfHorizontal(MotionEvent ev) {
        if (mDragging) {
            return true;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // A drag starts only when the horizontal travel exceeds both the slop and the vertical
        // travel, so vertical list scrolls pass through.
        if (mSwipeEnable && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            mLastX = ev.getX();
            mScroller.forceFinished(true);
            // Once the row drags, the parent list may no longer take the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mCloseOnTap) {
                    super.onTouchEvent(ev);
                }
                // Keeps the rest of the gesture even when the row is not clickable.
                return true;
            case MotionEvent.ACTION_MOVE:
                // The drag test also runs here for gestures that reach onTouchEvent directly,
                // without the move branch of onInterceptTouchEvent.
                if (!mDragging && startDragIfHorizontal(ev) && !mCloseOnTap) {
                    // The drag takes over, so the pending press or click is cancelled.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mDragging) {
                    // dx is positive when the finger moves left: moving from x 500 to 470 gives
                    // 30, which opens the menu 30 px further, clamped to 0 through the menu width.
                    int dx = (int) (mLastX - ev.getX());
                    mLastX -= dx;
                    scrollTo(Math.max(0, Math.min(getMenuWidth(), getScrollX() + dx)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // Only a real lift uses the fling speed; a cancelled drag settles by position
                    // alone.
                    settle(ev.getActionMasked() == MotionEvent.ACTION_UP);
                    return true;
                }
                if (mCloseOnTap) {
                    mCloseOnTap = false;
                    smoothCloseMenu();
                    return true;
                }
                break;
        }
        // During a close-on-tap gesture every event is consumed here, so it never reaches the
        // row's own press or click handling.
        return mCloseOnTap || super.onTouchEvent(ev);
    }

    /**
     * A fast fling decides by direction; otherwise the menu opens when more than half of it shows.
     */
    private void settle(boolean useVelocity) {
        // A negative velocity is a leftward fling, which opens the menu. Example: a 300 px menu
        // released slowly at offset 160 opens, and at 140 it closes.
        float velocityX = 0;
        if (useVelocity) {
            // The argument 1000 gives the velocity in pixels per second.
            mVelocityTracker.computeCurrentVelocity(1000);
            velocityX = mVelocityTracker.getXVelocity();
        }
        if (velocityX < -mMinFlingVelocity) {
            smoothOpenMenu();
        } else if (velocityX > mMinFlingVelocity) {
            smoothCloseMenu();
        } else if (getScrollX() > getMenuWidth() / 2) {
            smoothOpenMenu();
        } else {
            smoothCloseMenu();
        }
    }
}
