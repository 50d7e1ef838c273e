/*
 * Full-screen four-digit passcode gate that either sets a new passcode or checks an entry against
 * the stored one. Entries are hashed with MD5Util.get16MD5String, and only the hash is compared or
 * saved under SPKEY_PASSCODE in the SPNAME_CACHE preferences. The static
 * DatingApplication.showPassCode flag is raised when the screen opens and lowered only when it
 * finishes after a correct or confirmed entry, which lets intentToVerificationPassword skip
 * launching while a screen is pending. The companion starters choose the mode through the
 * KEY_CREATE_PASSWORD extra.
 */
package com.alnenia.swingers.dating.threefun.business.setting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.quavimex.android.utils.MD5Util
import com.alnenia.swingers.dating.threefun.DatingApplication
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.base.KActivity
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.edit
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference
import com.alnenia.swingers.dating.threefun.extension.setStatusBarDarkMode

import `in`.arjsna.passcodeview.PassCodeView

class PassCodeActivity : KActivity() {

    /**
     * Set from the launch intent. False means the entry is checked against the stored hash.
     */
    private var createPassword = false
    /**
     * Holds the stored hash when verifying. In create mode it is overwritten with the first
     * entry's hash so the second entry can be compared against it.
     */
    var PASSCODE: String = AppConstant.SPNAME_CACHE.getSharedPreference()
            .getString(AppConstant.SPKEY_PASSCODE, "")
    /**
     * True after the first entry in create mode, meaning the next four digits are the
     * confirmation.
     */
    private var re_enter = false


    override fun init(savedInstanceState: Bundle?) {
        setStatusBarDarkMode(true)
        // Raised here as well, which also covers launches that did not come through
        // intentToVerificationPassword.
        DatingApplication.showPassCode = true

        intent?.let {
            createPassword = it.getBooleanExtra(KEY_CREATE_PASSWORD, false)
        }

        if (createPassword) {
            findViewById<TextView>(R.id.promptview)?.let { it -> it.text = "Please enter passcode" }
        } else {
            findViewById<TextView>(R.id.promptview)?.let { it -> it.text = getString(R.string.are_you_the_device_owner) }
        }

        findViewById<PassCodeView>(R.id.pass_code_view)?.let { view ->
            view.setEmptyDrawable(R.drawable.empty_dot)
            view.setFilledDrawable(R.drawable.filled_dot)

            view.setKeyTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.black_shade))

            view.setOnTextChangeListener(object : PassCodeView.TextChangeListener {
                override fun onTextChanged(text: String?) {
                    text?.let {
                        // Shorter input is ignored, and the check runs only once the fourth digit
                        // arrives.
                        if (it.length == 4) {
                            val md5passcode = MD5Util.get16MD5String(it)
                            if (createPassword) {
                                // Creating a passcode: the second entry must match the first
                                if (re_enter) {
                                    if (PASSCODE == md5passcode) {
                                        AppConstant.SPNAME_CACHE.getSharedPreference().edit {
                                            putString(AppConstant.SPKEY_PASSCODE, md5passcode)
                                        }
                                        finish()
                                        DatingApplication.showPassCode = false
                                    } else {
                                        view.setError(true)
                                        // A mismatch restarts creation, so the next entry counts
                                        // as a new first entry and replaces PASSCODE.
                                        re_enter = false
                                        findViewById<TextView>(R.id.promptview)?.let { it -> it.text = "Please enter passcode" }
                                    }
                                } else {
                                    PASSCODE = md5passcode
                                    re_enter = true
                                    findViewById<TextView>(R.id.promptview)?.let { it -> it.text = "Please enter passcode again" }
                                    // Clears the dots so the confirmation starts from an empty
                                    // field.
                                    view.reset()
                                }
                            } else {
                                if (md5passcode == PASSCODE) {
                                    finish()
                                    DatingApplication.showPassCode = false
                                } else {
                                    // A wrong entry only marks the error. The activity stays open
                                    // and showPassCode stays raised.
                                    view.setError(true)
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_pass_code
    }

    // Back is ignored so the passcode screen cannot be skipped
    override fun onBackPressedSupport() {
    }

    companion object {

        val KEY_CREATE_PASSWORD = "key_create_password"

        /**
         * Does not check showPassCode, so it starts a screen whenever the context is non-null.
         */
        fun intentToCreatePassword(context: Context?) {
            context?.let {
                val intent = Intent(context, PassCodeActivity::class.java)
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (context !is Activity) {
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                intent.putExtra(PassCodeActivity.KEY_CREATE_PASSWORD, true)
                context.startActivity(intent)
            }
        }

        fun intentToVerificationPassword(context: Context?) {
            // Skips the launch while a passcode screen is already showing or pending.
            if (!DatingApplication.showPassCode) {
                context?.let {
                    val intent = Intent(context, PassCodeActivity::class.java)
                    if (context !is Activity) {
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(intent)
                    // Set at once, so a second ask before the screen opens starts no second one.
                    DatingApplication.showPassCode = true
                }
            }
        }
    }
}
