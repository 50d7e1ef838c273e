/*
 * Wires a RecyclerView, and optionally a SwipeRefreshLayout, to a caller's listener, wrapping the
 * caller's adapter in load-more and empty-view wrappers as asked. The constructor sets a vertical
 * linear layout and hooks pull-to-refresh; one of the setAdapter overloads must then be called,
 * because the footer and wrapper exist only after a setAdapter call with load-more on. The
 * footer's status is the shared state: reaching the list end sets LOADING and calls onLoadMore, a
 * refresh hides it, and the caller reports results back through hasLoadMore or loadMoreError.
 */
package com.quavimex.android.widget.recycler;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quavimex.android.R;
import com.quavimex.android.widget.adapter.wrapper.EmptyWrapper;
import com.quavimex.android.widget.adapter.wrapper.LoadmoreWrapper;
import com.quavimex.android.widget.recycler.LoadMoreFooterView.Status;

public class RecyclerHelper{

    private RecyclerView            mRecyclerView;
    private SwipeRefreshLayout      mSwipeRefreshLayout;
    private onRecyclerEventListener mListener            = null;
    private LoadMoreFooterView      mLoadMoreFooterView  = null;
    private LoadmoreWrapper         mLoadMoreWrapper     = null;
    private Context                 context;
    private int mRefreshColor;



    public RecyclerHelper(Context context,RecyclerView recyclerView, onRecyclerEventListener listener){
        this(context,null,recyclerView,listener);
    }

    public RecyclerHelper(Context context,SwipeRefreshLayout swipeRefreshLayout, RecyclerView recyclerView, onRecyclerEventListener listener){

        this.context = context;
        this.mSwipeRefreshLayout= swipeRefreshLayout;
        this.mRecyclerView = recyclerView;
        this.mListener = listener;
        // Spinner color comes from the app's main color resource and is applied in init only when
        // a SwipeRefreshLayout was given.
        mRefreshColor = ContextCompat.getColor(context,R.color.color_main);
        init();
    }

    private void init(){
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The three-argument constructor passes null here, so pull-to-refresh is left unwired.
        if(null !=mSwipeRefreshLayout) {
            mSwipeRefreshLayout.setNestedScrollingEnabled(false);
            mSwipeRefreshLayout.setOnRefreshListener(new RecyclerRefreshListener());
            mSwipeRefreshLayout.setColorSchemeColors(mRefreshColor);
        }

    }


    public void setLoadMoreAdapter(RecyclerView.Adapter adapter, View emptyView){
        setAdapter(adapter, true, emptyView);
    }

    public void setEmptyViewAdapter(RecyclerView.Adapter adapter,View emptyView){
        setAdapter(adapter, false, emptyView);
    }

    public void setAdapter(RecyclerView.Adapter adapter,boolean isNeedLoad){
        setAdapter(adapter, isNeedLoad, null);
    }


    /**
     * hasLoadmore wins: true gives GONE; otherwise hasNext true gives THE_END_GONE and false gives
     * THE_END, e.g. (true, false) gives THE_END_GONE. Without load-more enabled this does nothing.
     */
    public void hasLoadMore(boolean hasNext,boolean hasLoadmore){
        if(null != mLoadMoreFooterView){
            mLoadMoreFooterView.setStatus(hasLoadmore?Status.GONE:hasNext?Status.THE_END_GONE:Status.THE_END);
        }
    }

    public void loadMoreError(){
        if(null != mLoadMoreFooterView){
            mLoadMoreFooterView.setStatus(Status.ERROR);
        }
    }

    /**
     * The load-more wrapper sits directly around the caller's adapter and the empty wrapper goes
     * outermost, so the RecyclerView gets one of four adapters depending on isNeedLoad and
     * emptyView.
     */
    public void setAdapter(RecyclerView.Adapter adapter,boolean isNeedLoad,View emptyView){
        if(null == mRecyclerView) return;
        if(isNeedLoad) {
            mLoadMoreFooterView = new LoadMoreFooterView(context);
            mLoadMoreWrapper = new LoadmoreWrapper(adapter);
            mLoadMoreWrapper.setLoadMoreView(mLoadMoreFooterView);
            // A fresh footer starts as THE_END_GONE until the caller reports through hasLoadMore.
            mLoadMoreFooterView.setStatus(Status.THE_END_GONE);

            mLoadMoreWrapper.setOnLoadMoreListener(new RecyclerLoadmoreListener());
            // Retry calls onLoadMore directly, skipping the canLoadMore check and the LOADING
            // status set by the end-of-list path.
            mLoadMoreFooterView.setOnRetryListener(new LoadMoreFooterView.OnRetryListener() {
                @Override
                public void onRetry(LoadMoreFooterView footerView) {
                    if(null !=mListener){
                        mListener.onLoadMore();
                    }
                }
            });
        } else {
            // No load-more here: a wrapper left from an earlier adapter is not reused.
            mLoadMoreWrapper = null;
            mLoadMoreFooterView = null;
        }
        if(null != emptyView) {
            EmptyWrapper emptyWrapper;
            if (null == mLoadMoreWrapper) {
                emptyWrapper = new EmptyWrapper(adapter);
            } else {
                emptyWrapper = new EmptyWrapper(mLoadMoreWrapper);
            }
            emptyWrapper.setEmptyView(emptyView);
            mRecyclerView.setAdapter(emptyWrapper);
        }else{
            if (null == mLoadMoreWrapper) {
                mRecyclerView.setAdapter(adapter);
            } else {
                mRecyclerView.setAdapter(mLoadMoreWrapper);
            }
        }
    }

    private class RecyclerLoadmoreListener implements LoadmoreWrapper.OnLoadMoreListener{

        @Override
        public void onLoadMoreRequested() {
            // The request goes through only when the footer says it can load more, and LOADING is
            // set before the listener runs.
            if(null != mLoadMoreFooterView&&mLoadMoreFooterView.canLoadMore()) {
                mLoadMoreFooterView.setStatus(Status.LOADING);
                if (null != mListener) {
                    mListener.onLoadMore();
                }
            }
        }
    }

    private class RecyclerRefreshListener implements SwipeRefreshLayout.OnRefreshListener{

        @Override
        public void onRefresh() {
            if(null != mLoadMoreFooterView ) {
                // A refresh hides the footer before the caller reloads.
                mLoadMoreFooterView.setStatus(Status.GONE);
            }
            if(null !=mListener){
                mListener.onRefresh();
            }
        }
    }

}
