/*
 * Lets the user edit their stored email. The field starts with userDataManager's current email,
 * and both the top bar's right image and the field's keyboard action call changeEmail. That method
 * ends the screen early when nothing changed, stays open with a toast when checkEmail rejects the
 * text, and otherwise passes the address to the hosting MainActivity's updateEmail and finishes.
 */
package com.alnenia.swingers.dating.threefun.business.setting.account

import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.extension.checkEmail
import com.alnenia.swingers.dating.threefun.extension.showKeyboardForEditText

class ChangeEmailFragment : KFragment() {

    override fun init(savedInstanceState: Bundle?) {
        initTopbarAndRightImage(R.string.change_email,R.mipmap.button_select_n) {
            changeEmail()
        }
        view!!.findViewById<EditText>(R.id.et_email).setText(userDataManager.userData.email)
        view!!.findViewById<EditText>(R.id.et_email).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                changeEmail()
                return@setOnEditorActionListener true
            } else {
                false
            }
        }

    }

    fun changeEmail(){
        // The method returns here, before any view!! access, when the fragment is not attached to
        // an activity.
        if (!isAdded()) return
        val emailstr = view!!.findViewById<EditText>(R.id.et_email).text.toString().trim()
        if (emailstr == userDataManager.userData.email) {
            finish()
            return
        }

        if (!emailstr.checkEmail()) {
            toast(R.string.email_is_invaild)
            // The keyboard is reopened on the same field so the user can correct the address at
            // once.
            _mActivity.showKeyboardForEditText(view!!.findViewById<EditText>(R.id.et_email))
            return
        }

        (_mActivity as MainActivity).updateEmail(emailstr)

        finish()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_change_email
    }

}
