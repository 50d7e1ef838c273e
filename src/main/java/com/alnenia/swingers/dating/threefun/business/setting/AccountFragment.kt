/*
 * Account settings screen whose buttons either push one of four account sub-screens onto the
 * fragment stack with start, or restore a purchase. Restoring reloads owned purchases through the
 * host MainActivity's billing processor, then looks up the subscription for AppConstant.productId.
 * Only when details are found does it send them to verifyOrder.
 */
package com.alnenia.swingers.dating.threefun.business.setting

import android.os.Bundle
import android.widget.TextView

import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.business.setting.account.ChangeEmailFragment
import com.alnenia.swingers.dating.threefun.business.setting.account.ChangeNameFragment
import com.alnenia.swingers.dating.threefun.business.setting.account.ChangePasswordFragment
import com.alnenia.swingers.dating.threefun.business.setting.account.DeactivateAccountFragment
import com.alnenia.swingers.dating.threefun.constant.AppConstant

class AccountFragment : KFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_account

    override fun init(savedInstanceState: Bundle?) {
        initTopbar(R.string.account)
        view!!.findViewById<TextView>(R.id.btn_restore_purchases).setOnClickListener {
            // The cast requires this fragment to be hosted by MainActivity, and any other host
            // throws ClassCastException on tap.
            val activity = _mActivity as MainActivity
            activity.billingProcessor.let {
                // This call comes first so the lookup below works from the refreshed owned
                // purchases. If that lookup returns null, the tap does nothing more.
                it.loadOwnedPurchasesFromGoogle()

                it.getSubscriptionTransactionDetails(AppConstant.productId)?.let {
                    (activity as MainActivity).verifyOrder(it,true)
                }
            }
        }
        view!!.findViewById<TextView>(R.id.btn_change_name).setOnClickListener {
            start(ChangeNameFragment())
        }
        view!!.findViewById<TextView>(R.id.btn_change_email).setOnClickListener {
            start(ChangeEmailFragment())
        }
        view!!.findViewById<TextView>(R.id.btn_change_password).setOnClickListener {
            start(ChangePasswordFragment())
        }
        view!!.findViewById<TextView>(R.id.btn_deactivate_account).setOnClickListener {
            start(DeactivateAccountFragment())
        }
    }


}
