/*
 * Builds a row of tabs from a ViewPager's adapter and keeps the selected tab in step with the
 * pager's current page. setupWithViewPager clears the row and adds one tab per page. A tab click
 * either pages the bound pager, whose page listener then calls select, or calls select directly
 * when no pager is bound. select records selectedIndex and recolours the titles through
 * updateTabs. dispatchDraw reads the same index to paint the indicator over the children. Sign
 * views are created hidden with each tab and are afterwards only resized, shown or hidden by
 * index.
 */
package com.alnenia.swingers.dating.threefun.business.home.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Tab bar bound to a ViewPager: one equal-width tab per page, titled with the adapter's page
 * title. Tapping a tab pages the pager there and paging selects the tab. The selected tab gets
 * the selected colour and, if enabled, an indicator line under it. Each tab can carry a sign:
 * a red dot, or a red count bubble.
 */
class KQMUITabSegment @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Pairs a tab's title and sign views. addTab appends the Tab and its child view together, so a
     * position in tabs matches the child index that dispatchDraw looks up.
     */
    private class Tab(val title: TextView, val sign: TextView)

    private val tabs = mutableListOf<Tab>()
    /**
     * -1 means nothing is selected. It lies outside tabs.indices, so no indicator is drawn and
     * every title gets the normal colour.
     */
    private var selectedIndex = -1
    private var normalColor = 0xFF7B7B7B.toInt()
    private var selectedColor = Color.BLACK
    private var hasIndicator = false
    private var indicatorWidthAdjustContent = true
    private val indicatorPaint = Paint()
    private var viewPager: ViewPager? = null
    /**
     * Kept in a field so this same instance can be removed from an earlier pager when rebinding.
     */
    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) = select(position)
    }

    init {
        orientation = HORIZONTAL
        setWillNotDraw(false)
    }

    fun setDefaultNormalColor(color: Int) {
        normalColor = color
        // Recolours the existing titles at once, through the same path select uses.
        updateTabs()
    }

    fun setDefaultSelectedColor(color: Int) {
        selectedColor = color
        updateTabs()
    }

    fun setHasIndicator(hasIndicator: Boolean) {
        this.hasIndicator = hasIndicator
        invalidate()
    }

    /** true: the indicator is as wide as the tab's title; false: as wide as the tab. */
    fun setIndicatorWidthAdjustContent(adjust: Boolean) {
        indicatorWidthAdjustContent = adjust
        invalidate()
    }

    fun setupWithViewPager(pager: ViewPager) {
        // Detaches from any earlier pager first, so that pager's page changes stop moving this
        // bar.
        viewPager?.removeOnPageChangeListener(pageListener)
        viewPager = pager
        // Old tab views and their Tab records are dropped together, which keeps child indices and
        // tabs indices equal.
        removeAllViews()
        tabs.clear()
        // Reset so the select call below is not skipped as a repeat of the old index; select then
        // colours every new title.
        selectedIndex = -1
        val adapter = pager.adapter
        // A pager with no adapter yields zero tabs, and a null page title becomes empty text. The
        // tab count is fixed here; later adapter changes add no tabs until this method runs again.
        for (i in 0 until (adapter?.count ?: 0)) addTab(i, adapter!!.getPageTitle(i) ?: "")
        pager.addOnPageChangeListener(pageListener)
        // If there are no pages, select ignores the index and nothing is selected.
        select(pager.currentItem)
    }

    /** Shows the sign on tab index: a red dot when count is 0 or less, else the count (99+ above 99). */
    fun showSignCountView(context: Context, index: Int, count: Int) {
        // An index with no tab is ignored.
        val sign = tabs.getOrNull(index)?.sign ?: return
        // The cast holds because addTab attached the sign with LinearLayout.LayoutParams.
        val params = sign.layoutParams as LayoutParams
        if (count > 0) {
            // For example, a count of 7 shows 7 and a count of 150 shows 99+. The bubble is 16dp
            // tall and at least 16dp wide, and grows with its text.
            sign.text = if (count > 99) "99+" else count.toString()
            sign.setPadding(dp(4), 0, dp(4), 0)
            params.width = LayoutParams.WRAP_CONTENT
            params.height = dp(16)
            sign.minWidth = dp(16)
        } else {
            // A count of zero or less gives an empty 8dp square, which the 8dp corner radius set
            // in addTab rounds into a dot.
            sign.text = ""
            sign.setPadding(0, 0, 0, 0)
            params.width = dp(8)
            params.height = dp(8)
            sign.minWidth = 0
        }
        // Reassigning the params makes the view lay out again at its new size.
        sign.layoutParams = params
        sign.visibility = View.VISIBLE
    }

    fun hideSignCountView(index: Int) {
        // GONE rather than INVISIBLE, so the hidden sign stops taking room beside the title.
        tabs.getOrNull(index)?.sign?.visibility = View.GONE
    }

    private fun addTab(index: Int, text: CharSequence) {
        val title = TextView(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setSingleLine()
        }
        val sign = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(Color.RED)
                cornerRadius = dp(8).toFloat()
            }
            visibility = View.GONE
        }
        val tabView = LinearLayout(context).apply {
            gravity = Gravity.CENTER
            addView(title)
            // The sign starts in its dot shape, aligned to the top of the tab, 8dp down and 2dp
            // right of the title.
            addView(sign, LayoutParams(dp(8), dp(8)).apply {
                gravity = Gravity.TOP
                leftMargin = dp(2)
                topMargin = dp(8)
            })
            setOnClickListener {
                // The pager is read at click time, so the click pages whichever pager is bound at
                // that moment.
                val pager = viewPager
                // paging the pager selects the tab through pageListener
                if (pager != null) pager.currentItem = index else select(index)
            }
        }
        // Zero width with weight 1 splits the bar evenly among the tabs.
        addView(tabView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        tabs.add(Tab(title, sign))
    }

    private fun select(index: Int) {
        // Skipping the current index avoids a redundant recolour. An out-of-range index, such as a
        // page position beyond the tabs made at setup, leaves the selection unchanged.
        if (index == selectedIndex || index !in tabs.indices) return
        selectedIndex = index
        updateTabs()
    }

    private fun updateTabs() {
        // Every title is recoloured, not just the old and new ones, so the colour setters and
        // selection can share this method.
        tabs.forEachIndexed { i, tab -> tab.title.setTextColor(if (i == selectedIndex) selectedColor else normalColor) }
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children draw first, so the indicator is painted on top of them.
        super.dispatchDraw(canvas)
        if (!hasIndicator || selectedIndex !in tabs.indices) return
        val tabView = getChildAt(selectedIndex)
        val title = tabs[selectedIndex].title
        // Title coordinates are relative to its tab view, so the tab's left edge is added. For
        // example, a tab at 300px with a 120px-wide title at 40px gives an indicator from 340 to
        // 460.
        val (left, right) = if (indicatorWidthAdjustContent) {
            val l = tabView.left + title.left
            l to l + title.width
        } else {
            tabView.left to tabView.right
        }
        indicatorPaint.color = selectedColor
        // Draws a 2dp band along the bottom of the bar in the selected colour.
        canvas.drawRect(left.toFloat(), (height - dp(2)).toFloat(), right.toFloat(), height.toFloat(), indicatorPaint)
    }

    /**
     * Converts dp to pixels with rounding. At density 2.625, dp(8) = 21.5, which truncates to 21,
     * and dp(2) = 5.75, which truncates to 5.
     */
    private fun dp(dp: Int) = (dp * resources.displayMetrics.density + 0.5f).toInt()
}
