/*
 * Collects the user's first name and birthday, and optionally a partner's name and birthday, as
 * one step of profile completion. init pre-fills the fields from the stored user data and wires
 * both birthday rows to a single shared date picker; the clickPartner flag, set just before the
 * picker opens, decides which field a picked date goes to. updateUI shows the partner section only
 * for couple genders. canGoOn validates the visible sections in order and copies the accepted
 * values into the hosting CompleteProfileActivity's cache fields.
 */
package com.alnenia.swingers.dating.threefun.business.profile.fragment

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.quavimex.android.extension.setVisible
import com.quavimex.android.widget.pickerview.TimePickerView
import com.quavimex.android.widget.pickerview.listener.CustomListener
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.CompleteProfileActivity
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.extension.checkFirstName
import com.alnenia.swingers.dating.threefun.extension.getColorCompat
import com.alnenia.swingers.dating.threefun.extension.getDate
import com.alnenia.swingers.dating.threefun.extension.getTimestamp
import com.alnenia.swingers.dating.threefun.extension.hideKeyboardForCurrentFocus
import com.alnenia.swingers.dating.threefun.extension.isCouple
import com.alnenia.swingers.dating.threefun.extension.showKeyboardForEditText
import java.util.Calendar
import java.util.Date

class CompleteProfileUserInfoFragment : KFragment() {

    /**
     * Re-evaluates partner visibility each time the fragment becomes visible, because the gender
     * cached on the activity can change while this fragment is not shown.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        if (view!!.findViewById<LinearLayout>(R.id.layout_userinfo_container) != null) {
            updateUI()
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        // The stored birthday is kept as yyyy-MM-dd in selectBirthday but displayed as MM/dd/yyyy,
        // so later picker and validation steps read the stored form, not the label.
        userDataManager.getUserData()?.let {
            if (!it.username.isNullOrEmpty()) {
                view!!.findViewById<EditText>(R.id.et_name).setText(it.username)
                view!!.findViewById<EditText>(R.id.et_name).setSelection(it.username.length)
            }
            if (!it.birthday.isNullOrEmpty()) {
                selectBirthday = it.birthday?:""
                view!!.findViewById<TextView>(R.id.tv_birthday).setText(it.birthday.getDate("yyyy-MM-dd").getTimestamp("MM/dd/yyyy"))
            }
        }
        updateUI()
        // Both birthday rows open the same picker; clickPartner must be set before show() so
        // onTimeSelect writes to the right field. A previously picked date is preloaded so the
        // wheels start on it.
        view!!.findViewById<LinearLayout>(R.id.layout_birthday).setOnClickListener {
            clickPartner = false
            _mActivity.hideKeyboardForCurrentFocus()
            if (selectBirthday.isNotEmpty()) {
                val cal = Calendar.getInstance()
                cal.time = selectBirthday.getDate("yyyy-MM-dd")
                birthdayPickerView.setDate(cal)
            }
            birthdayPickerView.show()
        }
        view!!.findViewById<LinearLayout>(R.id.layout_p_birthday).setOnClickListener {
            clickPartner = true
            _mActivity.hideKeyboardForCurrentFocus()
            if (selectPbirthday.isNotEmpty()) {
                val cal = Calendar.getInstance()
                cal.time = selectPbirthday.getDate("yyyy-MM-dd")
                birthdayPickerView.setDate(cal)
            }
            birthdayPickerView.show()
        }
    }

    private fun updateUI() {
        var needShowPartner = false
        // A stored partner_username keeps the section hidden. Otherwise a gender of 0 in the
        // activity cache counts as not chosen, so the stored user gender is checked instead.
        if (userDataManager.getUserData().partner_username.isNullOrEmpty()) {
            needShowPartner = if (getGender() != 0) {
                _mActivity.isCouple(getGender())
            } else {
                _mActivity.isCouple(userDataManager.getUserData().gender)
            }
        }
        view!!.findViewById<LinearLayout>(R.id.layout_partner_container).setVisible(needShowPartner)
    }

    /**
     * The wheels open on today minus 30 years and are limited to dates from 80 years ago to 18
     * years ago on the same month and day, so the latest selectable birthday is the day of turning
     * 18.
     */
    private fun bulidBirthdayDialog() : TimePickerView {
        val selectedDate = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        val endDate = Calendar.getInstance()
        selectedDate.time = Date()
        selectedDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR) - 30)

        startDate.time = Date()
        startDate.set(startDate.get(Calendar.YEAR) - 80, startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH))

        endDate.time = Date()
        endDate.set(endDate.get(Calendar.YEAR) - 18, endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH))

        //时间选择器


        return TimePickerView.Builder(_mActivity, object : TimePickerView.OnTimeSelectListener{
            // Stores the date in the yyyy-MM-dd form used by canGoOn and the activity cache, and
            // shows it as MM/dd/yyyy.
            override fun onTimeSelect(date: Date, v: View?) {
                //选中事件回调
                if (clickPartner) {
                    selectPbirthday = date.getTimestamp("yyyy-MM-dd")
                    view!!.findViewById<TextView>(R.id.tv_p_birthday).text = date.getTimestamp("MM/dd/yyyy")
                } else {
                    selectBirthday = date.getTimestamp("yyyy-MM-dd")
                    view!!.findViewById<TextView>(R.id.tv_birthday).text = date.getTimestamp("MM/dd/yyyy")
                }
            }
        })
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setLayoutRes(R.layout.pickerview_custom_time,object : CustomListener{
                    override fun customLayout(v: View) {
                        //自定义布局中的控件初始化及事件处理
                        v.findViewById<TextView>(R.id.tv_finish).setOnClickListener {
                            // returnData passes the wheels' current value to the
                            // OnTimeSelectListener above before the dialog closes, so pressing
                            // finish is what commits a date.
                            birthdayPickerView.returnData()
                            birthdayPickerView.dismiss()
                        }
                    }
                })
                .setType(booleanArrayOf(true, true, true, false, false, false))
                .isCenterLabel(true)
                .setDividerColor(_mActivity.getColorCompat(R.color.color_divider_d9d8db))
                .isDialog(true)
                .isCyclic(true)
                .build()
    }

    /**
     * Built lazily on first use so _mActivity is available; the one instance serves both birthday
     * fields.
     */
    private val birthdayPickerView: TimePickerView by lazy {
        bulidBirthdayDialog()
    }
    /**
     * Empty means no birthday chosen yet, which canGoOn rejects.
     */
    private var selectBirthday = ""
    private var selectPbirthday = ""
    private var clickPartner: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.fragment_complete_profile_userinfo
    }


    /**
     * Checks run in order and stop at the first failure, which shows a toast and then either opens
     * the keyboard on the bad name or reopens the picker for the missing birthday. Values that
     * pass earlier checks are already written to the activity even if a later check fails.
     */
    fun canGoOn(): Boolean {
        // Returns false when the container is not found in the view.
        if (view!!.findViewById<LinearLayout>(R.id.layout_userinfo_container) == null) {
            return false
        }
        if (view!!.findViewById<LinearLayout>(R.id.layout_userinfo_container).visibility == View.VISIBLE) {
            val name = view!!.findViewById<EditText>(R.id.et_name).text.toString().trim()
            if (!name.checkFirstName()) {
                toast(R.string.username_is_invaild)
                _mActivity.showKeyboardForEditText(view!!.findViewById(R.id.et_name))
                return false
            }
            (_mActivity as CompleteProfileActivity).cache_firstname = name
            if (selectBirthday.isEmpty()) {
                toast(R.string.birthday_is_invaild)
                view!!.findViewById<LinearLayout>(R.id.layout_birthday).performClick()
                return false
            }
            setBirthday()
        }
        // Checked independently of the user section, using the visibility set by updateUI.
        if (view!!.findViewById<LinearLayout>(R.id.layout_partner_container).visibility == View.VISIBLE) {
            val pname = view!!.findViewById<EditText>(R.id.et_p_name).text.toString().trim()
            if (!pname.checkFirstName()) {
                toast("Partner's name is invaild, 3 - 12 characters")
                _mActivity.showKeyboardForEditText(view!!.findViewById(R.id.et_p_name))
                return false
            }
            setPName(pname)
            if (selectPbirthday.isEmpty()) {
                toast("Partner's birthday is invaild")
                view!!.findViewById<LinearLayout>(R.id.layout_p_birthday).performClick()
                return false
            }
            setPBirthday()
        }
        return true
    }

    /**
     * 0 is read by updateUI as no gender chosen yet.
     */
    private fun getGender() = (_mActivity as CompleteProfileActivity).cache_gender

    private fun setPBirthday() {
        (_mActivity as CompleteProfileActivity).cache_p_birthday = selectPbirthday
    }

    private fun setPName(pname: String) {
        (_mActivity as CompleteProfileActivity).cache_p_firstname = pname
    }

    private fun setBirthday() {
        (_mActivity as CompleteProfileActivity).cache_birthday = selectBirthday
    }

}
