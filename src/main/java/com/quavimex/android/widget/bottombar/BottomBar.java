/*
 * Lays out tabs in one horizontal row, each tab taking an equal share of the width through a
 * layout weight of 1. Each tab's click handler captures its index when the tab is added, so tabs
 * are only appended, never reordered. A single current index is shared between clicks and
 * setCurrentItem, and both go through the same select path.
 */
package com.quavimex.android.widget.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar of equal-width tabs. The first tab added starts selected; a tap, or setCurrentItem,
 * selects a tab and tells the listener.
 */
public class BottomBar extends LinearLayout {

    /**
     * Tabs in the order they were added; a tab's index in this list is the position its click
     * reports.
     */
    private final List<BottomBarTab> mTabs = new ArrayList<>();
    private OnTabSelectedListener mListener;
    /**
     * Starts at 0 to match the first tab, which addItem marks as selected.
     */
    private int mCurrentPosition = 0;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * The position is read before the add, so the first tab gets 0, the next 1, and so on. Returns
     * this so that calls can be chained.
     */
    public BottomBar addItem(BottomBarTab tab) {
        final int position = mTabs.size();
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(position);
            }
        });
        if (mTabs.isEmpty()) {
            tab.setSelected(true);
        }
        mTabs.add(tab);
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return this;
    }

    /**
     * Selecting the current tab again only reports a reselect and changes nothing. Otherwise the
     * new tab is selected before the old one is cleared, and the listener then hears onTabSelected
     * before onTabUnselected. A position outside 0 to size minus 1 makes the list throw
     * IndexOutOfBoundsException.
     */
    private void select(int position) {
        if (position == mCurrentPosition) {
            if (mListener != null) {
                mListener.onTabReselected(position);
            }
            return;
        }
        int prePosition = mCurrentPosition;
        mCurrentPosition = position;
        mTabs.get(position).setSelected(true);
        mTabs.get(prePosition).setSelected(false);
        if (mListener != null) {
            mListener.onTabSelected(position, prePosition);
            mListener.onTabUnselected(prePosition);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Goes through the same path as a tap, so the listener is told here too.
     */
    public void setCurrentItem(int position) {
        select(position);
    }

    public int getCurrentItem() {
        return mCurrentPosition;
    }

    public BottomBarTab getItem(int index) {
        return mTabs.get(index);
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int position, int prePosition);

        void onTabUnselected(int position);

        void onTabReselected(int position);
    }
}
