/*
 * String helpers for decoding HTML entities, checking form fields, parsing dates, building message
 * ids, picking a default avatar and opening SharedPreferences by name. Most checks are plain
 * length or regex tests. checkBirthday chains getDate with getAge and turns any failure into
 * false.
 */
package com.alnenia.swingers.dating.threefun.extension

import android.content.Context
import android.content.SharedPreferences
import com.quavimex.android.app.App
import com.alnenia.swingers.dating.threefun.R
import java.text.SimpleDateFormat
import java.util.Date

fun String.decode(): String{
    var decodeStr: String = this
    // Replacements run in this order, so "&amp;lt;" is decoded twice and ends as "<".
    if (this.contains("&amp;"))
        decodeStr = decodeStr.replace("&amp;", "&")
    if (decodeStr.contains("&quot;"))
        decodeStr = decodeStr.replace("&quot;", "\"")
    if (decodeStr.contains("&gt;"))
        decodeStr = decodeStr.replace("&gt;", ">")
    if (decodeStr.contains("&lt;"))
        decodeStr = decodeStr.replace("&lt;", "<")
    return decodeStr
}

/**
 * 验证邮箱的正则表达式
 */
fun String.checkEmail() :Boolean{
    return this.matches(Regex("^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$"))
}

fun String.checkPassword(start:Int,end:Int): Boolean {
    // Both bounds are inclusive, so checkPassword(6, 16) accepts both 6 and 16 characters.
    return this.length in start..end
}

fun String.checkTelPhone():Boolean{
    // Accepts an optional leading plus, then 7 to 20 characters that start and end with a digit
    // and hold only digits, spaces or hyphens.
    return this.matches(Regex("^\\+?[0-9][0-9 -]{5,18}[0-9]$"))
}

fun String.checkAboutme():Boolean{
    // Splits the trimmed text on single spaces, so it needs at least one inner space, but the
    // length test uses the untrimmed string.
    return this.trim().split(" ").let {
        this.length >=10 && it.size >=2
    }
}


fun String.checkRseason():Boolean{
    return this.trim().length >=10
}

fun String.checkFirstName():Boolean{
    return this.length in 3..12
}

fun String.checkBirthday(): Boolean {
    if (this.length == 0)
        return false
    return try {
        val birth = this.getDate("yyyy-MM-dd")
        val age = birth.getAge()
        // Ages from 18 to 80 inclusive pass.
        if (18 > age || 80 < age)
            false
        else
            true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

/**
 * 将字符串转为时间类型  比如： string.getDate("yyyy-MM-dd")
 */
fun String.getDate(dateformat: String): Date {
    // Throws on text that does not match the pattern, and checkBirthday catches that.
    return SimpleDateFormat(dateformat).parse(this)
}

/**
 * Joins epoch seconds, the receiver and a random number from 100000 to 999999.
 */
fun String.getMeesageId(): String = "${System.currentTimeMillis() / 1000}$this${((Math.random() * 9 + 1) * 100000).toInt()}"

fun String.getGenderDefResId(): Int {
    var id = R.mipmap.icon_profile1
    try {
        // Values above 2 except 32 pick icon_profile2, so "3" gives profile2 and "32" gives
        // profile1. Non-numeric text keeps icon_profile1.
        if (Integer.parseInt(this) > 2 && Integer.parseInt(this) != 32)
            id = R.mipmap.icon_profile2
    } catch (err: Exception) {
        err.printStackTrace()
    }
    return id
}


/**
 * The receiver is the preferences file name.
 */
fun String.getSharedPreference(context: Context  = App.getInstance()): SharedPreferences = context.getSharedPreferences(this, Context.MODE_PRIVATE)


fun Int.getGenderDefResId(): Int {
    return if (this > 2 && this != 32)
        R.mipmap.icon_profile2
    else
        R.mipmap.icon_profile1
}
