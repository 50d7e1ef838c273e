/*
 * Shows a full-screen action sheet with two non-cyclic wheels for a lower and an upper age, each
 * listing 18 to 80, so that a wheel index plus 18 gives the age. createCustomView builds the
 * window and the wheels and links them, so that moving either wheel keeps the end index at or
 * above the start index. setIndex turns ages back into indices and must run only after
 * createCustomView has set the lateinit wheels. Tapping the finish view closes the sheet and
 * passes both ages to the listener from setOnAgeSelectListener, if one is set.
 */
package com.alnenia.swingers.dating.threefun.business.match.widget

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.quavimex.android.dialog.CustomActionSheetDialog
import com.quavimex.android.widget.pickerview.adapter.NumericWheelAdapter
import com.quavimex.android.widget.pickerview.lib.WheelView
import com.quavimex.android.widget.pickerview.listener.OnItemSelectedListener
import com.alnenia.swingers.dating.threefun.R

class FilterAgeDialog(context: Context) : CustomActionSheetDialog(context) {
    private var mListener: OnAgeSelectListener? = null
    private lateinit var customView: View
    private lateinit var startWheelView: WheelView
    private lateinit var endWheelView: WheelView

    override fun createCustomView() {
        super.createCustomView()
        //界面宽度
        val w = window
        // The panel type, fullscreen flag and fill-parent layout together make the sheet's window
        // cover the whole screen.
        w!!.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)
        w.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        w.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)
        customView =
            LayoutInflater.from(context).inflate(R.layout.pickerview_filter_age, panelView)
        customView.findViewById<View>(R.id.tv_finish).setOnClickListener {
            dismissMenu()
            // Ages are read from the wheels when the finish view is tapped: indices 10 and 22
            // report 28 and 40. Without a listener, the tap only closes the sheet.
            if (mListener != null) {
                mListener!!.onAgeSelect(
                    startWheelView.currentItem + 18,
                    endWheelView.currentItem + 18
                )
            }
        }
        startWheelView = customView.findViewById(R.id.start)
        endWheelView = customView.findViewById(R.id.end)
        startWheelView.setCyclic(false)
        endWheelView.setCyclic(false)

        startWheelView.adapter = NumericWheelAdapter(18, 80)
        endWheelView.adapter = NumericWheelAdapter(18, 80)
        startWheelView.setGravity(Gravity.CENTER)
        endWheelView.setGravity(Gravity.CENTER)
        // If the start passes the end, the end follows it. Moving the start to index 10 (age 28)
        // while the end is at 5 (age 23) sets the end to 10.
        val startItemSelectListener = OnItemSelectedListener { index ->
            if (index > endWheelView.currentItem) {
                endWheelView.currentItem = index
            }

        }
        // An end moved below the start snaps back to the start's index, so the wheels never show a
        // reversed range.
        val endItemSelectListener = OnItemSelectedListener { index ->
            if (index < startWheelView.currentItem) {
                endWheelView.currentItem = startWheelView.currentItem
            }
        }

        startWheelView.setOnItemSelectedListener(startItemSelectListener)
        endWheelView.setOnItemSelectedListener(endItemSelectListener)
        startWheelView.setTextSize(20f)
        endWheelView.setTextSize(20f)
        setCancelableOnTouchMenuOutside(true)
    }

    /**
     * Ages under 18 give a negative offset and are clamped to index 0. Any other age uses age
     * minus 18, so 30 selects index 12.
     */
    fun setIndex(startage: Int, endage: Int) {
        if (startage - 18 < 0) {
            startWheelView.currentItem = 0
        } else {
            startWheelView.currentItem = startage - 18
        }
        if (endage - 18 < 0) {
            endWheelView.currentItem = 0
        } else {
            endWheelView.currentItem = endage - 18
        }
    }


    fun setOnAgeSelectListener(onAgeSelectListener: OnAgeSelectListener) {
        mListener = onAgeSelectListener
    }

    interface OnAgeSelectListener {
        fun onAgeSelect(start: Int, end: Int)
    }
}
