/*
 * Edits the user's about-me text: the field is filled from the stored user data when the fragment
 * starts. Tapping the top bar's right image trims the text, sends it through
 * MainActivity.modifyUserProfile and closes the fragment.
 */
package com.alnenia.swingers.dating.threefun.business.profile.fragment

import android.os.Bundle
import android.widget.EditText
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.base.KFragment

class AboutmeFragment : KFragment() {
    override fun init(savedInstanceState: Bundle?) {

        initTopbarAndRightImage(R.string.about_me, R.mipmap.button_select_n) {
            // If the EditText is not found, the tap does nothing and the fragment stays open.
            view!!.findViewById<EditText>(R.id.edit_aboutme)?.let {
                (_mActivity as MainActivity).modifyUserProfile(about_me = it.text.toString().trim())
                finish()
            }

        }

        view!!.apply {
            findViewById<EditText>(R.id.edit_aboutme)?.apply {
                setText(userDataManager.getUserData().about_me)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_aboutme

    }

}
