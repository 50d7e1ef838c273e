/*
 * Callback the helper calls for more items (list end or footer retry) and for pull-to-refresh.
 */
package com.quavimex.android.widget.recycler;

public interface onRecyclerEventListener {

    public void onLoadMore();

    public void onRefresh();
}
