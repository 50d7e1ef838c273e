/*
 * Collects an old and a new password, then hands both, trimmed, to the hosting MainActivity's
 * changePassword and finishes the fragment. The same submission code runs from two places: the top
 * bar's right image and a Done or Enter key-down on the new-password field. Neither value is
 * checked in this fragment before the call.
 */
package com.alnenia.swingers.dating.threefun.business.setting.account

import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.quavimex.android.extension.passwordFix
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.base.KFragment

class ChangePasswordFragment : KFragment() {
    override fun init(savedInstanceState: Bundle?) {
        // Both fields are read when the image is pressed, not during init. Trimming drops outer
        // spaces, so " abc " is sent as "abc".
        this.initTopbarAndRightImage(R.string.change_password,R.mipmap.button_select_n) {
            (_mActivity as MainActivity).changePassword(view!!.findViewById<EditText>(R.id.et_oldpassword).text.toString().trim(),
                    view!!.findViewById<EditText>(R.id.et_newpassword).text.toString().trim())
            finish()
         }
        view!!.findViewById<EditText>(R.id.et_oldpassword).passwordFix()
        view!!.findViewById<EditText>(R.id.et_newpassword).passwordFix()
        // The old-password field reacts only to the Next action, which moves focus to the
        // new-password field. Any other action returns false, so default handling continues.
        view!!.findViewById<EditText>(R.id.et_oldpassword).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                view!!.findViewById<EditText>(R.id.et_newpassword).requestFocus()
                return@setOnEditorActionListener true
            } else {
                false
            }
        }
        view!!.findViewById<EditText>(R.id.et_newpassword).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || event != null && event.action == KeyEvent.ACTION_DOWN
                    && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                (_mActivity as MainActivity).changePassword(view!!.findViewById<EditText>(R.id.et_oldpassword).text.toString().trim(),
                        view!!.findViewById<EditText>(R.id.et_newpassword).text.toString().trim())
                finish()
                return@setOnEditorActionListener true
            } else {
                false
            }
        }


    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_change_password
    }
}
