/*
 * Settings screen with a title bar and two buttons. Each button opens BrowserActivity from the
 * host activity, one on the privacy policy page and one on the terms of use page, and both
 * addresses come from AppConstant.
 */
package com.alnenia.swingers.dating.threefun.business.setting

import android.os.Bundle
import android.widget.TextView

import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.BrowserActivity
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.constant.AppConstant

class AboutFragment : KFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_about

    override fun init(savedInstanceState: Bundle?) {
        initTopbar(R.string.about_app)

        view!!.findViewById<TextView>(R.id.btn_privacy_policy).setOnClickListener {
            BrowserActivity.intentTo(_mActivity, AppConstant.privacyPolicyHtml)
        }

        view!!.findViewById<TextView>(R.id.btn_terms_of_use).setOnClickListener {
            BrowserActivity.intentTo(_mActivity, AppConstant.termsOfUseHtml)
        }
    }
}
