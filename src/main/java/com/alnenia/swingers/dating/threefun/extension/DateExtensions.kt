/*
 * Calendar-based helpers that derive the age in whole years from a birth date, compare two dates
 * by calendar day, and format dates for display. Each function builds its own Calendar in the
 * default time zone and locale, so results follow the device settings.
 */
package com.alnenia.swingers.dating.threefun.extension

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

fun Date.getAge(): Int {
    val calendar = Calendar.getInstance()
    calendar.time = Date()
    val yearNow = calendar.get(Calendar.YEAR)
    val monthNow = calendar.get(Calendar.MONTH)//月份是从0开始的
    val dayOfMonthNow = calendar.get(Calendar.DAY_OF_MONTH)
    calendar.time = this
    val yearMy = calendar.get(Calendar.YEAR)
    val monthMy = calendar.get(Calendar.MONTH)//月份是从0开始的
    val dayOfMonthMy = calendar.get(Calendar.DAY_OF_MONTH)
    var age = yearNow - yearMy
    //周岁计算，未到该年出生日期则减一岁
    if (monthNow <= monthMy) {
        if (monthNow == monthMy) {
            if (dayOfMonthNow < dayOfMonthMy) {
                age--
            }
        } else {
            age--
        }
    }
    return age
}

fun Date.getTimestamp(dateformat:String):String{
    val sdf = SimpleDateFormat(dateformat)
    return sdf.format(this)
}

fun Date.isSameDay(date: Date):Boolean{
    val calendar = Calendar.getInstance()
    calendar.time = this
    val year1 = calendar.get(Calendar.YEAR)
    val month1 = calendar.get(Calendar.MONTH)
    val day1 = calendar.get(Calendar.DAY_OF_MONTH)
    calendar.time = date
    val year2 = calendar.get(Calendar.YEAR)
    val month2 = calendar.get(Calendar.MONTH)
    val day2 = calendar.get(Calendar.DAY_OF_MONTH)
    return year1 == year2&&month1 == month2&&day1 == day2
}

fun Date.getDateString():String{
    val calendar = Calendar.getInstance()
    calendar.time = this
    val year1 = calendar.get(Calendar.YEAR)
    val month1 = calendar.get(Calendar.MONTH)
    val day1 = calendar.get(Calendar.DAY_OF_MONTH)
    calendar.time = Date()
    val year2 = calendar.get(Calendar.YEAR)
    val month2 = calendar.get(Calendar.MONTH)
    val day2 = calendar.get(Calendar.DAY_OF_MONTH)
    // The same day as today gives "Today", the current year gives "Mon DD", and other years gives
    // "Mon DD YYYY".
    if(year1 == year2  && month1 == month2&&day1 == day2) {
        return "Today"
    }
    val months = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    if(year1 == year2) {
        // Calendar months are zero-based, which lets month1 index the array directly; the "00"
        // pattern pads day 5 to "05".
        return "${months[month1]} ${DecimalFormat("00").format(day1)}"
    }
    return "${months[month1]} ${DecimalFormat("00").format(day1)} $year1"
}
