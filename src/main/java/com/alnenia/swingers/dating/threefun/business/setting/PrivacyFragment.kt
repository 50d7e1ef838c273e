package com.alnenia.swingers.dating.threefun.business.setting

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.business.vip.VipFragment
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.edit
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference
import com.alnenia.swingers.dating.threefun.extension.toInt

class PrivacyFragment : KFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_privacy

    override fun init(savedInstanceState: Bundle?) {
        initTopbar(R.string.privacy)
        val setting = userDataManager.getUserData().getSettings()
        // Both are "show" flags: any nonzero value turns its switch on.
        view!!.findViewById<SwitchCompat>(R.id.switch_show_my_distance).isChecked = setting.show_distance != 0
        view!!.findViewById<SwitchCompat>(R.id.switch_online).isChecked = setting.show_online_status != 0
        // A hide flag, but read the same way: any nonzero value turns this switch on.
        view!!.findViewById<SwitchCompat>(R.id.switch_only_people_i_like).isChecked = setting.hide_except_like != 0
        val passcode = AppConstant.SPNAME_CACHE.getSharedPreference().getString(AppConstant.SPKEY_PASSCODE, "")
        // A missing or empty passcode leaves the switch off.
        view!!.findViewById<SwitchCompat>(R.id.switch_touchid).isChecked = !passcode.isNullOrEmpty()
        // The click has already toggled the switch, so isChecked is the new state. Turning it on
        // starts creating a passcode.
        view!!.findViewById<SwitchCompat>(R.id.switch_touchid).setOnClickListener {
            if (view!!.findViewById<SwitchCompat>(R.id.switch_touchid).isChecked) {
                PassCodeActivity.intentToCreatePassword(_mActivity)
            } else {
                // Turning the switch off clears the stored passcode
                AppConstant.SPNAME_CACHE.getSharedPreference().edit {
                    putString(AppConstant.SPKEY_PASSCODE, "")
                }
            }
        }
        view!!.findViewById<SwitchCompat>(R.id.switch_only_people_i_like).setOnClickListener {
            // Only VIP users may enable this; others are sent to the VIP page
            if (view!!.findViewById<SwitchCompat>(R.id.switch_only_people_i_like).isChecked) {
                if (!userDataManager.isVip()) {
                    start(VipFragment.newInstance(5))
                    // Undo the toggle so a non-VIP user never keeps the switch on.
                    view!!.findViewById<SwitchCompat>(R.id.switch_only_people_i_like).isChecked = false
                }
            }
        }
    }

    // The switches are sent, and stored on success, when the screen closes.
    override fun onDestroyView() {
        (_mActivity as MainActivity).changeSetting(
            show_online_status = "${view!!.findViewById<SwitchCompat>(R.id.switch_online).isChecked.toInt()}",
            show_distance = "${view!!.findViewById<SwitchCompat>(R.id.switch_show_my_distance).isChecked.toInt()}",
            hide_except_like = "${view!!.findViewById<SwitchCompat>(R.id.switch_only_people_i_like).isChecked.toInt()}")
        super.onDestroyView()
    }
}
