/*
 * Lets the user toggle message, like and email notifications, and saves the choices once, when the
 * view is torn down, rather than on each toggle. init copies the stored settings into the three
 * switches, and onDestroyView reads them back as integers and passes them to
 * MainActivity.changeSetting.
 */
package com.alnenia.swingers.dating.threefun.business.setting

import android.os.Bundle
import android.support.v7.widget.SwitchCompat

import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.extension.toInt

class NotificationsFragment : KFragment() {
    override fun getLayoutId() = R.layout.fragment_notifications

    override fun init(savedInstanceState: Bundle?) {
        initTopbar(R.string.notifications)
        userDataManager.userData.settings?.let {
            // Any non-zero stored value turns a switch on. When settings is null, the switches
            // keep their layout defaults.
            view!!.findViewById<SwitchCompat>(R.id.switch_messages).isChecked = it.message_notification != 0
            view!!.findViewById<SwitchCompat>(R.id.switch_likes).isChecked = it.liked_me_notification != 0
            view!!.findViewById<SwitchCompat>(R.id.switch_email_notifucations).isChecked = it.email_notification != 0
        }
    }

    override fun onDestroyView() {
        val activity = _mActivity as MainActivity
        val switchMessages = (view!!.findViewById<SwitchCompat>(R.id.switch_messages).isChecked).toInt()
        val switchLikes = (view!!.findViewById<SwitchCompat>(R.id.switch_likes).isChecked).toInt()
        val switchEmailNotifications = (view!!.findViewById<SwitchCompat>(R.id.switch_email_notifucations).isChecked).toInt()

        // The argument order is two nulls, then likes, messages and email, which differs from the
        // order the switches are read above.
        activity.changeSetting(null, null, switchLikes.toString(), switchMessages.toString(), switchEmailNotifications.toString())

        // The switches are read before the superclass teardown runs.
        super.onDestroyView()
    }
}
