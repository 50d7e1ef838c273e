/*
 * Wraps another RecyclerView adapter and appends one extra row, a single shared load-more view,
 * after the inner rows. Positions below the inner count, with their view types, holders and
 * bindings, go straight to the inner adapter, so the inner positions keep their meaning. The
 * footer exists only while a view is set and the inner adapter has at least one row. Binding the
 * footer is the signal to load, so the listener fires when the end of the list is drawn.
 */
package com.quavimex.android.widget.adapter.wrapper;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adds a load-more footer after the inner adapter's rows, and asks for the next page each time
 * the footer is bound, which is when the list is scrolled to its end. An empty list gets no
 * footer. Changes reported by the inner adapter are passed on.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class LoadmoreWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // The footer's view type, chosen near the top of the int range; inner view types must differ
    // from it, or their rows would be built from the footer view.
    private static final int ITEM_TYPE_LOAD_MORE = Integer.MAX_VALUE - 2;

    private final RecyclerView.Adapter mInnerAdapter;
    private View mLoadMoreView;
    private OnLoadMoreListener mOnLoadMoreListener;

    // The inner adapter is kept for the wrapper's whole life; its observer is registered here and
    // never removed.
    public LoadmoreWrapper(RecyclerView.Adapter adapter) {
        mInnerAdapter = adapter;
        mInnerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // The footer comes and goes with the first and last row, so every change redraws the
            // whole list.
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    // A null view removes the footer. The item count can change by one, so the whole list is
    // redrawn.
    public void setLoadMoreView(View loadMoreView) {
        mLoadMoreView = loadMoreView;
        notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    // Both conditions are needed: with no view there is nothing to show, and with zero inner rows
    // the footer alone would request a page at once.
    private boolean hasFooter() {
        return mLoadMoreView != null && mInnerAdapter.getItemCount() > 0;
    }

    // The footer sits just past the inner rows: with 10 inner rows, positions 0 to 9 are inner and
    // position 10 is the footer.
    private boolean isFooter(int position) {
        return hasFooter() && position == mInnerAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? ITEM_TYPE_LOAD_MORE : mInnerAdapter.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != ITEM_TYPE_LOAD_MORE) {
            return mInnerAdapter.onCreateViewHolder(parent, viewType);
        }
        // A view built in code may have no layout params; the footer then spans the list's width
        // and wraps its height.
        if (mLoadMoreView.getLayoutParams() == null) {
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The same view object backs every footer holder, and a view can have only one parent. It
        // is first removed from any parent that holds it, because adding a view that still has a
        // parent throws IllegalStateException.
        if (mLoadMoreView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mLoadMoreView.getParent()).removeView(mLoadMoreView);
        }
        return new RecyclerView.ViewHolder(mLoadMoreView) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The listener runs on every footer bind, so scrolling away and back asks again; it must
        // tolerate repeated calls while a page is already loading.
        if (!isFooter(position)) {
            mInnerAdapter.onBindViewHolder(holder, position);
        } else if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMoreRequested();
        }
    }

    @Override
    public int getItemCount() {
        // An empty inner list gives 0, and 10 inner rows give 11 when a view is set.
        return mInnerAdapter.getItemCount() + (hasFooter() ? 1 : 0);
    }

    // Attach and detach are passed on so that an inner adapter can set things up for its
    // RecyclerView.
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mInnerAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mInnerAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    public interface OnLoadMoreListener {
        void onLoadMoreRequested();
    }
}
