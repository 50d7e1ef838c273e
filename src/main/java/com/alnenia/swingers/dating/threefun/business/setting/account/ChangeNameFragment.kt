/*
 * Lets the user edit their username. The field starts with the stored username, and both the top
 * bar's right image and a Done or Enter action call changeName. changeName trims the text and
 * checks it with checkFirstName. If the check fails, it shows a toast and reopens the keyboard.
 * Otherwise it passes the name to the hosting MainActivity's modifyUserProfile and finishes.
 */
package com.alnenia.swingers.dating.threefun.business.setting.account

import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.base.kotterknife.bindView
import com.alnenia.swingers.dating.threefun.extension.checkFirstName
import com.alnenia.swingers.dating.threefun.extension.showKeyboardForEditText

class ChangeNameFragment : KFragment() {
    private val username:EditText by bindView(R.id.et_username)
    override fun init(savedInstanceState: Bundle?) {
       initTopbarAndRightImage(R.string.change_name,R.mipmap.button_select_n) {
                   changeName()
               }
        username.setText(userDataManager.getUserData().username)

        // The event may be null for a soft keyboard Done, so it is null-checked before a hardware
        // Enter is matched; only Enter's key-down submits. Both submit and consume the action.
        username.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                changeName()
                return@setOnEditorActionListener true
            } else {
                false
            }
        }
    }
    /**
     * The field is reread on each call. There is no unchanged-value shortcut here, so submitting
     * the existing name still calls modifyUserProfile.
     */
    fun changeName(){
        val usernamestr = username.text.toString().trim()
        // Validation runs on the trimmed text, so "  Ann " is checked and sent as "Ann". On
        // failure the method returns before the profile call and finish, which keeps the screen
        // open.
        if (!usernamestr.checkFirstName()) {
            toast(R.string.username_is_invaild)
            _mActivity.showKeyboardForEditText(username)
            return
        }
        (_mActivity as MainActivity).modifyUserProfile(usernamestr)
        finish()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_change_name
    }
}
