/*
 * Holds the about-me step of profile completion, focusing the text field on start and letting the
 * host read the trimmed text.
 */
package com.alnenia.swingers.dating.threefun.business.profile.fragment

import android.os.Bundle
import android.widget.EditText
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.base.KFragment

class CompleteProfileAboutMeFragment : KFragment() {
    override fun init(savedInstanceState: Bundle?) {
        view!!.apply {
            findViewById<EditText>(R.id.edit_aboutme).requestFocus()
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_complete_profile_about_me
    }

    /**
     * Returns an empty string when the field or its text is missing.
     */
    fun getAboutme(): String {
        view!!.apply {
            return findViewById<EditText>(R.id.edit_aboutme)?.text?.toString()?.trim() ?: ""
        }
    }

}
