/** Stand-in for ConvenientBanner 2.0 (com.bigkoo:convenientbanner, not served here): only the members this app calls. */
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;

import java.util.Collections;
import java.util.List;

/**
 * An endless paging banner: a ViewPager over many copies of the pages, so it can always page on.
 * Listeners see the real page index. startTurning pages on by itself; a touch pauses it.
 */
public class ConvenientBanner<T> extends FrameLayout {
    /**
     * The library can also draw page indicator dots under the pages; this stub draws none, so only
     * the paged views show.
     */
    private static final int COPIES = 300;

    private final ViewPager mPager;
    private List<T> mDatas = Collections.emptyList();
    private CBViewHolderCreator<?> mCreator;
    private ViewPager.OnPageChangeListener mListener;
    private boolean mTurning;
    private long mTurningTime;
    private final Runnable mTurn = new Runnable() {
        @Override
        public void run() {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            postDelayed(this, mTurningTime);
        }
    };

    public ConvenientBanner(Context context) { this(context, null); }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager(context);
        mPager.setId(View.generateViewId());
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mListener != null) mListener.onPageScrolled(real(position), positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                if (mListener != null) mListener.onPageSelected(real(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mListener != null) mListener.onPageScrollStateChanged(state);
            }
        });
    }

    /** The holder creator builds each page; datas are the pages' data, in order. */
    public ConvenientBanner<T> setPages(CBViewHolderCreator<?> holderCreator, List<T> datas) {
        mCreator = holderCreator;
        mDatas = datas;
        mPager.setAdapter(new LoopAdapter());
        setcurrentitem(0);
        return this;
    }

    public ConvenientBanner<T> setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
        return this;
    }

    /** Shows the page with this real index. */
    public void setcurrentitem(int index) {
        int size = mDatas.size();
        mPager.setCurrentItem(size > 1 ? size * (COPIES / 2) + index : index, false);
    }

    /** Pages on every autoTurningTime ms. */
    public ConvenientBanner<T> startTurning(long autoTurningTime) {
        removeCallbacks(mTurn);
        mTurning = true;
        mTurningTime = autoTurningTime;
        postDelayed(mTurn, autoTurningTime);
        return this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) removeCallbacks(mTurn);
        else if (mTurning && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) postDelayed(mTurn, mTurningTime);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mTurning) {
            removeCallbacks(mTurn);
            postDelayed(mTurn, mTurningTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTurn);
        super.onDetachedFromWindow();
    }

    private int real(int position) {
        return mDatas.isEmpty() ? 0 : position % mDatas.size();
    }

    private class LoopAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mDatas.size() > 1 ? mDatas.size() * COPIES : mDatas.size();
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object instantiateItem(ViewGroup container, int position) {
            Holder<T> holder = (Holder<T>) mCreator.createHolder();
            View view = holder.createView(getContext());
            int index = real(position);
            holder.UpdateUI(getContext(), index, mDatas.get(index));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
