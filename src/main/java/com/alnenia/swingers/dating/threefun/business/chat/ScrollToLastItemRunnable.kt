/*
 * Scrolls a RecyclerView to its last item without animation when run; the adapter must already be
 * set.
 */
package com.alnenia.swingers.dating.threefun.business.chat

import android.support.v7.widget.RecyclerView

class ScrollToLastItemRunnable(val recycler: RecyclerView) : Runnable {
    override fun run() {
        recycler.scrollToPosition(recycler.adapter!!.itemCount - 1)
    }
}
