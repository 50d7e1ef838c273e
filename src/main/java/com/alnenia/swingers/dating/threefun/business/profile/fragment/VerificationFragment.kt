/*
 * Shows the photo-verification instructions and uploads a verification photo taken with the
 * activity's UpdatePhotosManager. The intro text gets every "Step 1" and "Step 2" styled, and a
 * failure help link is shown only for a failed verification. Tapping the photo asks for storage
 * permission, installs a one-shot interceptor on the manager and starts takePhoto; the first
 * returned picture is uploaded. On success the stored status becomes waiting, listeners get
 * UpdateMineUIEvent, and the fragment closes. In mandatory mode back presses are swallowed until
 * the upload succeeds.
 */
package com.alnenia.swingers.dating.threefun.business.profile.fragment

import android.Manifest
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import com.hwangjr.rxbus.RxBus
import com.quavimex.android.extension.setVisible
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.BrowserActivity
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.RestClient
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.busevent.UpdateMineUIEvent
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.manager.UpdatePhotosManager
import com.quavimex.android.imagepicker.entity.LocalMedia
import java.io.File
import kotlinx.android.synthetic.main.fragment_verification.*
import retrofit2.Call

class VerificationFragment : KFragment() {

    /**
     * Read from the arguments in onCreate; reset to false after a successful upload so the screen
     * can close.
     */
    var mandatory = false

    companion object {
        val KEY_MANDATORY_VERIFICATION = "key_mandatory_verification"

        fun newInstance(verification: Boolean): VerificationFragment {
            val fragment = VerificationFragment()
            val bundle = Bundle()
            bundle.putBoolean(KEY_MANDATORY_VERIFICATION, verification)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing key both give false.
        mandatory = arguments?.getBoolean(KEY_MANDATORY_VERIFICATION, false) ?: false
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_verification
    }

    override fun init(savedInstanceState: Bundle?) {
        if (mandatory) {
            setTitle(topbar, getString(R.string.verify_photo_title))
        } else {
            initTopbar(R.string.verify_photo_title)
        }

        val string = tv_verification_content.text.toString()
        val sp = SpannableString(string)
        addSpan(sp, string, "Step 1")
        addSpan(sp, string, "Step 2")
        tv_verification_content.text = sp
        tv_verification_fail.setOnClickListener {
            BrowserActivity.intentTo(_mActivity, AppConstant.faqHtml)
        }

        // Visible only when the stored status equals verifyStatusVerifyFaild; the link opens the
        // FAQ page in BrowserActivity.
        tv_verification_fail.setVisible(userDataManager.userData.photo_verified_status == AppConstant.verifyStatusVerifyFaild)

        verification_photo.setOnClickListener {
            rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe { granted ->
                if (granted) {
                    val updatePhotosManager = (activity as MainActivity).updatePhotosManager
                    updatePhotosManager.updatePhotoInterceptor = object : UpdatePhotosManager.UpdatePhotoInterceptor {
                        override fun onUpdatePhoto(pics: List<LocalMedia>) {
                            // An empty result returns early and leaves the interceptor installed
                            // for the next photo.
                            if (pics.isEmpty()) {
                                return
                            }

                            updateVerificationImage(pics[0].uploadPath)
                            // Removed after the first picture so later manager results no longer
                            // reach this fragment.
                            updatePhotosManager.updatePhotoInterceptor = null
                        }
                    }
                    updatePhotosManager.takePhoto(false)
                }
            }
        }

    }

    /**
     * Styles every occurrence of text: e.g. "Step 1" at index 10 gets bold and 1.3x size on 10..16
     * and italic on the last character 15..16, then the search resumes at 16. The isNotEmpty guard
     * matters because an empty text would match at the same index forever.
     */
    private fun addSpan(sp: SpannableString, string: String, text: String) {
        if (text.isNotEmpty()) {
            var index = string.indexOf(text, 0)
            while (index > -1) {
                val end = index + text.length
                sp.setSpan(StyleSpan(Typeface.BOLD), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(StyleSpan(Typeface.ITALIC), end - 1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(RelativeSizeSpan(1.3f), index, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                index = string.indexOf(text, end)
            }
        }
    }

    /**
     * A null path does nothing; otherwise a loading dialog is shown while the file is uploaded.
     */
    fun updateVerificationImage(filepath: String?) {

        filepath?.run {
            val file = File(this)
            showLoadingDialog()
            requestCallAndAddStack(RestClient.getInstance().uploadVerificationPhoto(file), object : CustomCallBack() {
                override fun onSuccess(call: Call<String>, respone: String) {
                    // The local status becomes waiting and is persisted before listeners refresh
                    // from it.
                    userDataManager.userData.photo_verified_status = AppConstant.verifyStatusWaitingVerify
                    userDataManager.update()

                    RxBus.get().post(UpdateMineUIEvent())
                    // Cleared before finish() so the back-press block no longer applies.
                    mandatory = false
                    finish()
                }

                override fun onError(code: Int, message: String) {
                    toast(message)
                }

                // The loading dialog shown before the request is dismissed here.
                override fun onFinish(call: Call<String>) {
                    super.onFinish(call)
                    dismissLoadingDialog()
                }
            })
        }
    }

    override fun onBackPressedSupport(): Boolean {
        // Returning true consumes the back press, so a mandatory screen can only be left through a
        // successful upload.
        if (mandatory) {
            // avoid going back, must do verification
            return true
        }
        return super.onBackPressedSupport()
    }

}
