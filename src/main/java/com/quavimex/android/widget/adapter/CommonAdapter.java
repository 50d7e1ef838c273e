/*
 * Turns MultiItemTypeAdapter into a single-layout adapter. It registers one delegate that accepts
 * every item and passes binding on to the subclass's convert, so every row is view type 0.
 */
package com.quavimex.android.widget.adapter;

import android.content.Context;

import com.quavimex.android.widget.adapter.base.ItemViewDelegate;
import com.quavimex.android.widget.adapter.base.ViewHolder;

import java.util.List;

/**
 * A one-layout adapter: every item is shown with layoutId and bound in convert.
 */
public abstract class CommonAdapter<T> extends MultiItemTypeAdapter<T> {

    /**
     * A copy of layoutId that subclasses can read; changing it later leaves the delegate
     * unchanged, since the delegate returns the constructor argument.
     */
    protected int mLayoutId;

    public CommonAdapter(Context context, final int layoutId, List<T> datas) {
        super(context, datas);
        mLayoutId = layoutId;
        addItemViewDelegate(new ItemViewDelegate<T>() {
            @Override
            public int getItemViewLayoutId() {
                return layoutId;
            }

            @Override
            public boolean isForViewType(T item, int position) {
                // Accepting everything means this delegate, the first one added, wins at every
                // position.
                return true;
            }

            @Override
            public void convert(ViewHolder holder, T t, int position) {
                CommonAdapter.this.convert(holder, t, position);
            }
        });
    }

    protected abstract void convert(ViewHolder holder, T t, int position);
}
