package com.quavimex.android.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavimex.android.R;
import com.quavimex.android.swipemenu.SwipeHorizontalMenuLayout;
import com.quavimex.android.widget.adapter.base.ViewHolder;

import java.util.List;

/**
 * Rows that swipe left to show a menu: each row is a layout_swiplayout whose content area holds
 * layoutId and whose right menu holds menuLayoutId. Subclasses bind rows in swipeConvert.
 */
public abstract class BaseSwipMenuAdapter<T> extends CommonAdapter<T> {

    private final int mMenuLayoutId;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    public BaseSwipMenuAdapter(Context context, int layoutId, int menuLayoutId, List<T> datas) {
        super(context, layoutId, datas);
        mMenuLayoutId = menuLayoutId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final SwipeHorizontalMenuLayout row =
                (SwipeHorizontalMenuLayout) inflater.inflate(R.layout.layout_swiplayout, parent, false);
        inflater.inflate(mLayoutId, (ViewGroup) row.findViewById(R.id.smContentView), true);
        ViewGroup menuParent = row.findViewById(R.id.smMenuViewRight);
        inflater.inflate(mMenuLayoutId, menuParent, true);

        final ViewHolder holder = new ViewHolder(row);
        setListener(holder);

        // Menu items are the children of the menu layout's root, numbered from 0; a root that is
        // not a group is item 0.
        View menuRoot = menuParent.getChildAt(0);
        if (menuRoot instanceof ViewGroup) {
            ViewGroup items = (ViewGroup) menuRoot;
            for (int i = 0; i < items.getChildCount(); i++) {
                setMenuItemListener(items.getChildAt(i), i, row, holder);
            }
        } else {
            setMenuItemListener(menuRoot, 0, row, holder);
        }
        return holder;
    }

    /**
     * A listener result of false closes the menu; true leaves it open.
     */
    private void setMenuItemListener(View item, final int menuPosition,
                                     final SwipeHorizontalMenuLayout row, final ViewHolder holder) {
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMenuItemClickListener != null
                        && !mOnMenuItemClickListener.onMenuItemClick(holder.getAdapterPosition(), row, menuPosition)) {
                    row.smoothCloseMenu();
                }
            }
        });
    }

    @Override
    protected void convert(ViewHolder holder, T t, int position) {
        swipeConvert(holder, t, position);
    }

    protected abstract void swipeConvert(ViewHolder holder, T t, int position);

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void removeItem(int position) {
        mDatas.remove(position);
        notifyItemRemoved(position);
    }

    public void clear() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    public interface OnMenuItemClickListener {
        /**
         * @param menuBridge   the row whose menu was used
         * @param menuPosition the menu item's index, from 0
         * @return true to keep the menu open
         */
        boolean onMenuItemClick(int adapterPosition, View menuBridge, int menuPosition);
    }
}
