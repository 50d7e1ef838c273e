package com.quavimex.android.widget.pullzoom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.qmuiteam.qmui.widget.QMUIObservableScrollView;

/**
 * A scrolling page with a zooming header. Its three children in a layout are, in order, the zoom
 * view, the header view (drawn over the zoom view) and the content view (below them). Pulling
 * down at the top of the page stretches the header, which enlarges the zoom view; on release it
 * springs back to the height given to setHeaderViewSize.
 */
public class PullToZoomScrollView extends FrameLayout {

    /** The header's resting height in pixels. */
    public int mHeaderHeight;

    private final QMUIObservableScrollView mRootView;
    private final LinearLayout mColumn;
    private final FrameLayout mHeaderContainer;
    private View mZoomView;
    private View mHeaderView;
    private View mContentView;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mZoomStartY;
    private boolean mZooming;
    private ValueAnimator mResetAnimator;

    public PullToZoomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRootView = new QMUIObservableScrollView(context);
        mColumn = new LinearLayout(context);
        mColumn.setOrientation(LinearLayout.VERTICAL);
        mHeaderContainer = new FrameLayout(context);
        mColumn.addView(mHeaderContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mRootView.addView(mColumn, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int count = getChildCount();
        mZoomView = count > 0 ? getChildAt(0) : null;
        mHeaderView = count > 1 ? getChildAt(1) : null;
        mContentView = count > 2 ? getChildAt(2) : null;
        removeAllViews();
        if (mZoomView != null) {
            mHeaderContainer.addView(mZoomView);
        }
        if (mHeaderView != null) {
            mHeaderContainer.addView(mHeaderView);
        }
        if (mContentView != null) {
            mColumn.addView(mContentView);
        }
        addView(mRootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Sizes the header (zoom and header views); a width of -1 is match_parent.
     */
    public void setHeaderViewSize(int width, int height) {
        ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
        params.width = width;
        params.height = height;
        mHeaderContainer.setLayoutParams(params);
        mHeaderHeight = height;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
        params.height = height;
        mHeaderContainer.setLayoutParams(params);
    }

    public QMUIObservableScrollView getPullRootView() {
        return mRootView;
    }

    public View getZoomView() {
        return mZoomView;
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Takes over a downward drag that starts with the page at its top; other drags scroll the
     * page or reach the header's own views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mZooming = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (!mZooming && mHeaderHeight > 0 && mRootView.getScrollY() == 0
                        && dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)) {
                    mZooming = true;
                    mZoomStartY = ev.getY();
                    if (mResetAnimator != null) {
                        mResetAnimator.cancel();
                    }
                }
                break;
            default:
                break;
        }
        return mZooming;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mZooming) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The header follows half the finger's travel.
                int pull = (int) Math.max(0, (ev.getY() - mZoomStartY) / 2);
                setHeaderHeight(mHeaderHeight + pull);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mZooming = false;
                springBack();
                break;
            default:
                break;
        }
        return true;
    }

    private void springBack() {
        mResetAnimator = ValueAnimator.ofInt(mHeaderContainer.getHeight(), mHeaderHeight);
        mResetAnimator.setDuration(200);
        mResetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
        mResetAnimator.start();
    }
}
