/*
 * Debounces item clicks from a MultiItemTypeAdapter: long clicks are never consumed, and a short
 * click reaches the abstract onItemClick only once the shared delay has passed.
 */
package com.alnenia.swingers.dating.threefun.base

import android.support.v7.widget.RecyclerView
import android.view.View
import com.quavimex.android.widget.adapter.MultiItemTypeAdapter

abstract class SimpleOnItemClickListener : MultiItemTypeAdapter.OnItemClickListener {
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return false
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        if (-1 == position) {
            return
        }
        val nowTime = System.currentTimeMillis()
        // The timestamp lives in a shared object, so all listeners share one window; with 500 ms,
        // a click 300 ms after an accepted one is dropped.
        if (nowTime - ThreeFunConstant.lastClickTime > ThreeFunConstant.MIN_CLICK_DELAY_TIME) {
            //超过点击间隔后再将lastClickTime重置为当前点击时间
            ThreeFunConstant.lastClickTime = nowTime
            onItemClick(holder, position)
        }
    }

    abstract fun onItemClick(holder: RecyclerView.ViewHolder?, position: Int)
}
