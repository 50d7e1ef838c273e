/*
 * Holds the app-wide last accepted click time and the 500 ms debounce gap.
 */
package com.alnenia.swingers.dating.threefun.base

object ThreeFunConstant {
    var lastClickTime = 0L
    val MIN_CLICK_DELAY_TIME = 500
}
