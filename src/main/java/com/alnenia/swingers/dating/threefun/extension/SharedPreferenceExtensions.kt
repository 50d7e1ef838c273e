/*
 * Lets callers write SharedPreferences changes in one block that is committed synchronously.
 */
package com.alnenia.swingers.dating.threefun.extension

import android.content.SharedPreferences

inline fun SharedPreferences.edit(func: SharedPreferences.Editor.() -> Unit) {
    // commit() 同步写入磁盘
    val editor = edit()
    editor.func()
    editor.commit()
}
