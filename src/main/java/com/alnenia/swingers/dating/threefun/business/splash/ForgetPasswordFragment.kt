/*
 * Screen that asks for an email, checks its format locally, and sends a password-reset request
 * through RestClient. The click handler validates the address first and then shows a loading
 * dialog. It passes the call to requestCallAndAddStack with a CustomCallBack. That callback closes
 * the dialog in onFinish and reports success or error by toast.
 */
package com.alnenia.swingers.dating.threefun.business.splash

import android.os.Bundle
import android.view.View

import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.RestClient
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.extension.checkEmail

import kotlinx.android.synthetic.main.fragment_forget_password.*

import retrofit2.Call

class ForgetPasswordFragment : KFragment() {
    override fun init(savedInstanceState: Bundle?) {
        initTopbar(R.string.forgot_password)
        reset_password.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Trimming before the format check means stray spaces neither fail validation nor
                // reach the server.
                val email = et_email.text.toString().trim()
                // An invalid address returns before the loading dialog is shown, so no dialog is
                // left open and no request is sent.
                if (!email.checkEmail()) {
                    toast(R.string.email_is_invaild)
                    return
                }
                showLoadingDialog()
                requestCallAndAddStack(RestClient.instance.forgetPassword(email), object : CustomCallBack() {
                    override fun onFinish(call: Call<String>) {
                        super.onFinish(call)
                        dismissLoadingDialog()
                    }

                    override fun onSuccess(call: Call<String>, respone: String) {
                        toast(R.string.reset_email_sent_to_your_mail)
                        // The screen closes only after the reset email is sent; on error it stays
                        // open so the user can correct the address.
                        finish()
                    }

                    override fun onError(code: Int, message: String) {
                        toast(message)
                    }
                })
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_forget_password
    }

    companion object {
        fun newInstance(): ForgetPasswordFragment {
            val fragment = ForgetPasswordFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
