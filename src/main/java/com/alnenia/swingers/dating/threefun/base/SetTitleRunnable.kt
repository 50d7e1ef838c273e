/*
 * When run, shrinks the TextView's text by one pixel at a time until the title's measured width
 * fits the view's current width.
 */
package com.alnenia.swingers.dating.threefun.base

import android.util.TypedValue
import android.widget.TextView

class SetTitleRunnable(private val titleView: TextView, private val title: String) : Runnable {

    override fun run() {
        while (titleView.width < titleView.paint.measureText(title)){
            val textSize = titleView.textSize- 1;
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }
}
