/*
 * Lets the user edit their name, gender and birthday and, when the chosen gender counts as a
 * couple, a partner's name and birthday, then saves them to the server. init builds the top bar
 * and calls initUI, which fills the fields from stored user data and wires a gender list and two
 * birthday rows to one shared date picker. That picker writes into whichever row last opened it,
 * as recorded in clickPartner. On Done, canGoOn validates the visible fields and copies them into
 * the cache fields in upload format. updateUserProfile then sends those caches and, on success,
 * writes them back to local user data, closes the screen and posts UpdateMineUIEvent.
 */
package com.alnenia.swingers.dating.threefun.business.setting.account

import android.os.Bundle
import android.graphics.Typeface
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.hwangjr.rxbus.RxBus
import com.quavimex.android.extension.setVisible
import com.quavimex.android.utils.MustacheUtils
import com.quavimex.android.widget.adapter.CommonAdapter
import com.quavimex.android.widget.adapter.base.ViewHolder
import com.quavimex.android.widget.pickerview.TimePickerView
import com.quavimex.android.widget.pickerview.listener.CustomListener
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.qmuiteam.qmui.widget.QMUITopBar
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.RestClient
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.base.SimpleOnItemClickListener
import com.alnenia.swingers.dating.threefun.busevent.UpdateMineUIEvent
import com.alnenia.swingers.dating.threefun.extension.checkFirstName
import com.alnenia.swingers.dating.threefun.extension.getColorCompat
import com.alnenia.swingers.dating.threefun.extension.getDate
import com.alnenia.swingers.dating.threefun.extension.getDimensionPixelSize
import com.alnenia.swingers.dating.threefun.extension.getTimestamp
import com.alnenia.swingers.dating.threefun.extension.hideKeyboardForCurrentFocus
import com.alnenia.swingers.dating.threefun.extension.isCouple
import com.alnenia.swingers.dating.threefun.extension.showKeyboardForEditText
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration

import java.util.Calendar
import java.util.Date

import retrofit2.Call

class UpdateProfileInfoFragment : KFragment() {

    /**
     * Selected gender key, seeded from stored data and changed by list taps; it decides whether
     * the partner section shows and is uploaded as is.
     */
    private var cacheGender: Int = 0
    private var clickPartner = false//开始点击的是谁的日期选择器，true表示点击的是另一半的

    /**
     * Built lazily on the first birthday tap, so _mActivity and the view exist by then; both
     * birthday rows share this one instance.
     */
    private val birthdayPickerView: TimePickerView by lazy { bulidBirthdayDialog() }

    /**
     * These four caches are filled by canGoOn in yyyy-MM-dd form for dates and read by
     * updateUserProfile; they stay empty until validation first passes.
     */
    private var cacheFirstname = ""
    private var cacheBirthday = ""
    private var cachePFirstname = ""
    private var cachePBirthday = ""

    override fun init(savedInstanceState: Bundle?) {
        // The safe call skips the whole top bar setup if the layout has no topbar view.
        requireView().findViewById<QMUITopBar>(R.id.topbar)?.apply {
            addLeftBackImageButton()
                    .setOnClickListener { finish() }
            setTitle(R.string.my_gender).typeface = Typeface.DEFAULT_BOLD
            // Done is the only path to saving: it validates first, then uploads.
            addRightTextButton("Done", QMUIViewHelper.generateViewId())
                    .setOnClickListener {
                        updateUserProfile()
                    }
        }
        initUI()
    }

    private fun initUI() {
        val userData = userDataManager.getUserData()

        cacheGender = userData.gender
        // The partner section is shown only when isCouple accepts the stored gender.
        requireView().findViewById<LinearLayout>(R.id.layout_partner_container).setVisible(_mActivity.isCouple(cacheGender))

        //user的部分
        requireView().findViewById<EditText>(R.id.et_name).setText(userData.username)
        // The stored birthday is yyyy-MM-dd but is displayed as MM/dd/yyyy. An unset one leaves the row empty.
        if (!userData.birthday.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_birthday).text = userData.birthday.getDate("yyyy-MM-dd").getTimestamp("MM/dd/yyyy")
        }
        //伴侣的部分
        if (!userData.partner_username.isNullOrEmpty()) {
            requireView().findViewById<EditText>(R.id.et_p_name).setText(userData.partner_username)
        }
        if (!userData.partner_birthday.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_p_birthday).text = userData.partner_birthday.getDate("yyyy-MM-dd").getTimestamp("MM/dd/yyyy")
        }

        // Rows are key/value entries read from gender.mustache; the key is the gender code as text
        // and is parsed to Int, so a non-numeric key would throw. Only the row whose key equals
        // cacheGender shows the check mark.
        val adapter: CommonAdapter<Map.Entry<String, String>> = object : CommonAdapter<Map.Entry<String, String>>(_mActivity, R.layout.item_select, MustacheUtils.getInstance().getDataList(_mActivity, "gender.mustache")) {
            override fun convert(holder: ViewHolder?, t: Map.Entry<String, String>?, position: Int) {
                holder ?: return
                holder.setText(R.id.tv_value, t?.value)
                holder.getView<ImageView>(R.id.img_select).setVisible(cacheGender == t!!.key.toInt())
            }
        }
        adapter.setOnItemClickListener(object : SimpleOnItemClickListener() {
            override fun onItemClick(vh: RecyclerView.ViewHolder?, position: Int) {
                // Tapping the already selected gender does nothing. A new one updates the cache,
                // redraws every row so exactly one is checked, and re-evaluates partner
                // visibility; hidden partner fields keep their text.
                val key = adapter.datas[position].key.toInt()
                if (key != cacheGender) {
                    cacheGender = key
                    adapter.notifyDataSetChanged()
                    //更新有没有‘配偶’的显示
                    requireView().findViewById<LinearLayout>(R.id.layout_partner_container).setVisible(_mActivity.isCouple(cacheGender))
                }
            }
        })
        requireView().findViewById<RecyclerView>(R.id.recycler).run {
            layoutManager = LinearLayoutManager(_mActivity)
            // Dividers get no margin on one side and the horizontal padding on the other.
            requireView().findViewById<RecyclerView>(R.id.recycler).addItemDecoration(HorizontalDividerItemDecoration.Builder(_mActivity)
                    .color(_mActivity.getColorCompat(R.color.color_divider_bbbbbb))
                    .size(_mActivity.getDimensionPixelSize(R.dimen.divider_height))
                    .margin(0, _mActivity.getDimensionPixelSize(R.dimen.activity_horizontal_padding))
                    .build())
            this.adapter = adapter
        }

        //birthday，注意，这依然是传String，此处只是用了一个框架展示的
        requireView().findViewById<LinearLayout>(R.id.layout_birthday).setOnClickListener {
            // Marks the user's row as the target for the picker callback. A filled row preselects
            // its date; an empty one leaves the picker on its last date, which starts 30 years
            // back.
            clickPartner = false
            _mActivity.hideKeyboardForCurrentFocus()
            val birthday = requireView().findViewById<TextView>(R.id.tv_birthday).text.toString()
            if (!birthday.isNullOrEmpty()) {
                val calendar = Calendar.getInstance()
                calendar.time = birthday.getDate("MM/dd/yyyy")
                birthdayPickerView.setDate(calendar)
            }
            birthdayPickerView.show()
        }
        requireView().findViewById<LinearLayout>(R.id.layout_p_birthday).setOnClickListener {
            // Same as the user's row, but the picker result goes to the partner's row.
            clickPartner = true
            _mActivity.hideKeyboardForCurrentFocus()
            val birthday = requireView().findViewById<TextView>(R.id.tv_p_birthday).text.toString()
            if (!birthday.isNullOrEmpty()) {
                val calendar = Calendar.getInstance()
                calendar.time = birthday.getDate("MM/dd/yyyy")
                birthdayPickerView.setDate(calendar)
            }
            birthdayPickerView.show()
        }

    }

    override fun getLayoutId(): Int = R.layout.fragment_update_profile_info

    private fun updateUserProfile() {
        // canGoOn fills the caches, so it must run before the request; on failure no loading
        // dialog is shown.
        if (!canGoOn()) return
        showLoadingDialog()
        //如果是单身的话，则不把‘伴侣’的信息传过去
        if (!_mActivity.isCouple(cacheGender)) {
            cachePBirthday = ""
            cachePFirstname = ""
        }

        RestClient.getInstance()
                .userUpdate(cacheFirstname, cacheGender, cacheBirthday, cachePFirstname, cachePBirthday)
                .enqueue(object : CustomCallBack() {

                    // Gender 0 and an empty birthday are not written back, but both names and the
                    // partner fields are always overwritten. The screen closes before
                    // UpdateMineUIEvent is posted.
                    override fun onSuccess(call: Call<String>, respone: String) {
                        val userData = userDataManager.getUserData()
                        if (cacheGender != 0) userData.gender = cacheGender
                        if (!cacheBirthday.isNullOrEmpty()) userData.birthday = cacheBirthday
                        userData.username = cacheFirstname
                        userData.partner_username = cachePFirstname
                        userData.partner_birthday = cachePBirthday
                        userDataManager.update()
                        finish()
                        RxBus.get().post(UpdateMineUIEvent())
                    }

                    override fun onError(code: Int, message: String) {
                        toast(message)
                    }

                    // super.onFinish runs first, then the loading dialog opened in
                    // updateUserProfile is closed.
                    override fun onFinish(call: Call<String>) {
                        super.onFinish(call)
                        dismissLoadingDialog()
                    }
                })
    }

    private fun canGoOn(): Boolean {
        // If the container view is absent, validation fails silently with no toast.
        requireView().findViewById<LinearLayout>(R.id.layout_userinfo_container) ?: return false
        // The trimmed name must pass checkFirstName; on failure a toast shows and the keyboard
        // opens on that field. The cache is assigned only after the check passes.
        requireView().findViewById<EditText>(R.id.et_name).text.toString().trim().apply {
            if (!checkFirstName()) {
                toast(R.string.username_is_invaild)
                _mActivity.showKeyboardForEditText(requireView().findViewById<EditText>(R.id.et_name))
                return false
            }
            cacheFirstname = this
        }
        // An empty birthday shows a toast and simulates a tap on the row, which opens the picker
        // for the user.
        if (requireView().findViewById<TextView>(R.id.tv_birthday).text.isNullOrEmpty()) {
            toast(R.string.birthday_is_invaild)
            requireView().findViewById<LinearLayout>(R.id.layout_birthday).performClick()
            return false
        }
        // Turns the display form into the upload form, e.g. "03/15/1990" becomes "1990-03-15".
        requireView().findViewById<TextView>(R.id.tv_birthday).text.toString().apply {
            if (!isNullOrEmpty()) {
                cacheBirthday = dataFormatConver(this)
            }
        }


        // Partner checks run only while the section is visible, which follows isCouple for the
        // current cacheGender. Otherwise the partner caches keep older values until
        // updateUserProfile clears them.
        if (requireView().findViewById<LinearLayout>(R.id.layout_partner_container).visibility == View.VISIBLE) {
            requireView().findViewById<EditText>(R.id.et_p_name).text.toString().trim().apply {
                if (!checkFirstName()) {
                    toast("Partner's name is invaild, 3 - 12 characters")
                    _mActivity.showKeyboardForEditText(requireView().findViewById<EditText>(R.id.et_p_name))
                    return false
                }
                cachePFirstname = this
            }
            if (requireView().findViewById<TextView>(R.id.tv_p_birthday).text.isNullOrEmpty()) {
                toast("Partner's birthday is invaild")
                requireView().findViewById<LinearLayout>(R.id.layout_p_birthday).performClick()
                return false
            }
            requireView().findViewById<TextView>(R.id.tv_p_birthday).text.toString().apply {
                if (!isNullOrEmpty()) {
                    cachePBirthday = dataFormatConver(this)
                }
            }
        }

        return true
    }

    /**
     * 生日选择器
     */
    private fun bulidBirthdayDialog(): TimePickerView {
        //时间选择器
        val selectedDate = Calendar.getInstance()
        selectedDate.time = Date()//想显示的时间
        selectedDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR) - 30)//作初始化用

        // startDate is 80 years and endDate 18 years before today, on the same month and day, so
        // only births in that window can be picked.
        val startDate = Calendar.getInstance()
        startDate.time = Date()
        startDate.set(startDate.get(Calendar.YEAR) - 80, startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH))

        val endDate = Calendar.getInstance()
        endDate.time = Date()
        endDate.set(endDate.get(Calendar.YEAR) - 18, endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH))

        // Writes the chosen date as MM/dd/yyyy, the same form initUI shows and canGoOn parses,
        // into the row that clickPartner selects.
        return TimePickerView.Builder(_mActivity, TimePickerView.OnTimeSelectListener { date, _ ->
            if (clickPartner) {
                requireView().findViewById<TextView>(R.id.tv_p_birthday).text = date.getTimestamp("MM/dd/yyyy")
            } else {
                requireView().findViewById<TextView>(R.id.tv_birthday).text = date.getTimestamp("MM/dd/yyyy")
            }
        })
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setLayoutRes(R.layout.pickerview_custom_time, object : CustomListener {
                    override fun customLayout(v: View) {
                        // This click can only happen after build has returned, so
                        // birthdayPickerView is already set. returnData sends the wheel value to
                        // the select listener before the dialog is dismissed.
                        v.findViewById<TextView>(R.id.tv_finish).setOnClickListener {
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
     * 将时间转换为网络数据格式 'yyyy-MM-dd'
     */
    private fun dataFormatConver(birthday: String, old: String = "MM/dd/yyyy", new: String = "yyyy-MM-dd"): String {
        // An empty input yields an empty string without trying to parse it.
        if (birthday.isEmpty()) {
            return ""
        }
        //将显示的时间   转换为需要上传的格式
        try {
            // For example, "12/01/1985" gives "1985-12-01". A parse failure is logged and "" is
            // returned, so an unreadable display value uploads an empty birthday.
            return birthday.getDate(old).getTimestamp(new)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

}
