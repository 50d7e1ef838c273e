/*
 * Context helpers for screen metrics, launching screens, and building the distance, last-login and
 * title texts shown on profiles. bulidLocationInfo reads the viewer's coordinates, preferring
 * cached values over UserDataManager, passes them with the profile's coordinates to getDistance,
 * and joins the result with calLastLoginInfo. bulidTitle combines the age from Date.getAge with a
 * gender label looked up in the caller's map. Every text builder returns an empty string, not
 * null, when it has nothing to show.
 */
package com.alnenia.swingers.dating.threefun.extension

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import com.quavimex.android.app.UserDataManager
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.api.bean.UserProfileBean
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import java.util.Calendar

fun Context.getStatusBarHeight(): Int {
    return QMUIStatusBarHelper.getStatusbarHeight(this)
}

fun Context.getScreenWidth(): Int {
    return QMUIDisplayHelper.getScreenWidth(this)
}

fun Context.getScreenHeight(): Int {
    return QMUIDisplayHelper.getScreenHeight(this)
}

fun Context.dp2px(dp: Int): Int {
    return QMUIDisplayHelper.dp2px(this, dp)
}

// 跳转页面
@SuppressLint("WrongConstant")
fun Context.intentTo(cls: Class<*>, rerequstCode: Int = -1, func: Intent.() -> Unit) {
    val intent = Intent(this, cls)
    // A non-Activity context has no task of its own, so the new screen must be started with
    // FLAG_ACTIVITY_NEW_TASK.
    val isActivity = this is Activity
    if (!isActivity) {
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
    // The caller's block runs after the flag is set, so it can add extras or replace the flags.
    intent.func()
    // A result is requested only for a code other than -1 and only from an Activity; otherwise the
    // code is ignored and a plain start is used.
    if (rerequstCode != -1 && isActivity) {
        this as Activity
        this.startActivityForResult(intent, rerequstCode)
    } else {
        startActivity(intent)
    }
}

fun Context.gotoMarket(url: String? = "") {
    try {
        val uri: Uri
        // A null or empty url falls back to the store page for this app's own package name.
        if (url.isNullOrEmpty()) {
            uri = Uri.parse("https://play.google.com/store/apps/details?id=" + this.packageName)
        } else {
            uri = Uri.parse(url)
        }
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Context.getDistance(lat1: String?, lon1: String?, lat2: String?, lon2: String?): String {
    return if (lat1.isNullOrEmpty() || lon1.isNullOrEmpty() || lat2.isNullOrEmpty() || lon2.isNullOrEmpty()) {
        ""
    } else {
        // If any value fails to parse, the catch leaves result[0] at 0, which the floor below
        // turns into "3 mi away".
        var result = FloatArray(1)
        try {
            val lat1Value = lat1!!.toDouble()
            val lon1Value = lon1!!.toDouble()
            val lat2Value = lat2!!.toDouble()
            val lon2Value = lon2!!.toDouble()
            Location.distanceBetween(lat1Value, lon1Value, lat2Value, lon2Value, result)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Metres are converted to miles and truncated; for example 8000 m gives 4.97, then 4, and
        // anything under 3 miles is shown as 3.
        var miles = (result[0] * 0.0006214).toInt()
        if (miles < 3) {
            miles = 3
        }
        "${miles} mi away"
    }
}

fun Context.calLastLoginInfo(lastLogin: String, onlinestatus: Int, likedme: Int): String {
    // Text is produced only when online status may be shown or the profile has liked the viewer;
    // otherwise the result is empty.
    if (1 == onlinestatus || likedme != 0) {
        val lastLoginDate = lastLogin.getDate("yyyy-MM-dd HH:mm:ss")
        val calendar = Calendar.getInstance()
        // 时区调整
        val zoneOffset = calendar.get(Calendar.ZONE_OFFSET)
        val dstOffset = calendar.get(Calendar.DST_OFFSET)
        // Subtracting the zone and DST offsets moves "now" so that it compares against lastLogin
        // as a wall-clock time at zero offset.
        calendar.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset))
        // offset is in whole minutes; a negative value, where lastLogin lies ahead of now, also
        // falls into the first branch.
        val offset = (calendar.timeInMillis - lastLoginDate.time) / (60 * 1000).toLong()
        if (offset < 30) {
            return this.getString(R.string.online)
        } else if (30 <= offset && 59 >= offset) {
            return this.getString(R.string.active_within_mins, offset)
        } else if (1 <= offset / 60 && 48 >= offset / 60) {
            val hours = offset / 60
            return "${String.format(this.getString(R.string.active_within_today), hours)}"
        }
    }
    return ""
}

fun Context.bulidLocationInfo(bean: UserProfileBean): String {
    if (bean.settings?.show_distance == 1 || bean.liked_me == 1) {
        val sp = AppConstant.SPNAME_CACHE.getSharedPreference()

        var latitude = UserDataManager.getInstance().userData.latitude
        var longitude = UserDataManager.getInstance().userData.longitude
        // Cached coordinates take precedence, and the UserDataManager values are used only when
        // the keys are absent.
        latitude = sp.getString(AppConstant.SPKEY_LATITUDE, latitude)
        longitude = sp.getString(AppConstant.SPKEY_LONGITUDE, longitude)
        if (!longitude.isNullOrEmpty() && !latitude.isNullOrEmpty()) {
            // A missing settings object counts as show_online_status 1.
            val calLastLoginInfo = this.calLastLoginInfo(bean.last_login, if (bean.settings?.show_online_status == null) 1 else bean.settings!!.show_online_status, bean.liked_me)
            // The separator is added only when login text exists, so a distance is never followed
            // by a dangling comma.
            val lastLoginDescribe = if (calLastLoginInfo.isNullOrEmpty()) {
                calLastLoginInfo
            } else {
                ",  $calLastLoginInfo"
            }
            return this.getDistance(bean.latitude, bean.longitude, latitude, longitude) + lastLoginDescribe
        }
        // Without the viewer's own coordinates, only the last-login text is returned.
        return this.calLastLoginInfo(bean.last_login, if (bean.settings?.show_online_status == null) 1 else bean.settings!!.show_online_status, bean.liked_me)
    } else {
        return this.calLastLoginInfo(bean.last_login, if (bean.settings?.show_online_status == null) 1 else bean.settings!!.show_online_status, bean.liked_me)
    }
}

fun Context.bulidTitle(bean: UserProfileBean, genders: Map<String, String>): CharSequence {
    return try {
        // getValue throws for an unknown gender key, and the catch turns that into an empty title.
        val gender = ",  ${genders.getValue(bean.gender.toString())}"
        ",  ${if (bean.birthday.isNullOrEmpty()) 0 else bean.birthday.getDate("yyyy-MM-dd").getAge()}$gender"
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun Context.isCouple(gender: Int): Boolean = gender == 4 || gender == 8 || gender == 16
