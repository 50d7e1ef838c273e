/*
 * Closes any open swipe menu when a new touch lands on another row, then leaves the gesture to the
 * normal RecyclerView handling. Only ACTION_DOWN is checked, so each gesture scans the rows once.
 */
package com.quavimex.android.swipemenu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A RecyclerView of SwipeHorizontalMenuLayout rows that keeps at most one menu open: touching
 * any other row closes the open one.
 */
public class SwipeMenuRecyclerView extends RecyclerView {

    public SwipeMenuRecyclerView(Context context) {
        super(context);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Null when the touch falls between rows or below the last one; no child equals null,
            // so every open row is then closed.
            View touched = findChildViewUnder(e.getX(), e.getY());
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != touched && child instanceof SwipeHorizontalMenuLayout
                        && ((SwipeHorizontalMenuLayout) child).isMenuOpen()) {
                    ((SwipeHorizontalMenuLayout) child).smoothCloseMenu();
                }
            }
        }
        // Returns the stock decision, so closing menus has no effect on whether the list
        // intercepts the gesture.
        return super.onInterceptTouchEvent(e);
    }
}
