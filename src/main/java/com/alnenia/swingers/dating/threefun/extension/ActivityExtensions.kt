/*
 * Small Activity and Context helpers that wrap system calls: soft keyboard show, hide and state
 * queries through InputMethodManager, the QMUI status bar helper, and compat color and dimension
 * lookups. Each helper stands alone and shares no state. The keyboard helpers act on the receiver
 * Activity's window and its currently focused view.
 */
package com.alnenia.swingers.dating.threefun.extension

import android.app.Activity
import android.content.Context
import android.support.annotation.DimenRes
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

/**
 * 设置状态栏为亮色模式
 */
fun Activity.setStatusBarDarkMode(drakmode:Boolean){
    QMUIStatusBarHelper.setStatusBarLightMode(this)
}
/**
 * 隐藏键盘
 */
fun Activity.hideKeyboardForCurrentFocus(){
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // currentFocus is null when no view in the window holds focus; the call then does nothing.
    val view = currentFocus
    if (view != null) {
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
fun Activity.showKeyboardForEditText(edit: EditText?){
    edit?.let {
        // Focus is requested first because the input method attaches to the focused view, and the
        // cursor is then moved to the end of the existing text; a null EditText skips everything.
        edit.requestFocus()
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(edit, InputMethodManager.SHOW_FORCED)
        edit.setSelection(edit.text.length)
    }
}

fun Activity.isActiveKeyboard(view: View?):Boolean{
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // With a view, this asks whether that view is the input method's active target; with null, it
    // asks whether any view in the process is active.
    return if (view != null){
        manager.isActive(view)
    }else{
        manager.isActive
    }
}
/**
 * *Activity 获取颜色值
 */
fun Activity.getColorCompat(colorId: Int): Int = ContextCompat.getColor(this, colorId)

/**
 * The resource value is converted to whole pixels for the current display density.
 */
fun Context.getDimensionPixelSize(@DimenRes resId: Int): Int {
    return resources.getDimensionPixelSize(resId)
}
