/*
 * Shows the user's account settings as switches and buttons, fills them from cached user data and
 * a stored passcode, and sends the switch values to MainActivity when the view is torn down. init
 * registers with RxBus, sets the top bar and version label, and fills the switches before wiring
 * their listeners, so the initial setChecked calls fire no listener. Most buttons open other
 * fragments, logout calls the server before clearing the local session, and feedback opens a mail
 * composer filled in with account and device details. The RxBus registration made in init is
 * released in onDestroyView, and while it lasts a HideProfileChangeEvent can turn "Show me" off.
 */
package com.alnenia.swingers.dating.threefun.business.setting

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.widget.TextView
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.quavimex.android.utils.AndroidUtils
import com.quavimex.android.utils.MustacheUtils
import com.orhanobut.logger.Logger
import com.qmuiteam.qmui.widget.dialog.KQMUIDialog
import com.qmuiteam.qmui.widget.dialog.KQMUIDialogAction
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.activitys.SplashActivity
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.RestClient
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.busevent.HideProfileChangeEvent
import com.alnenia.swingers.dating.threefun.business.setting.account.ChangeEmailFragment
import com.alnenia.swingers.dating.threefun.business.setting.account.ChangePasswordFragment
import com.alnenia.swingers.dating.threefun.business.setting.account.DeactivateAccountFragment
import com.alnenia.swingers.dating.threefun.business.vip.VipFragment
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.edit
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference
import com.alnenia.swingers.dating.threefun.extension.gotoMarket
import com.alnenia.swingers.dating.threefun.extension.toInt
import kotlinx.android.synthetic.main.fragment_settings.*
import retrofit2.Call

class SettingsFragment : KFragment() {

    /**
     * Loaded only on first use, which is the feedback tap, where it maps the user's gender code to
     * a label through entries with key and value.
     */
    private val genders by lazy {
        MustacheUtils.getInstance().getDataList(activity, "gender.mustache")
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_settings
    }

    override fun init(savedInstanceState: Bundle?) {
        // Paired with the unregister in onDestroyView; without it updateUI would never receive
        // HideProfileChangeEvent.
        RxBus.get().register(this)
        initTopbar(R.string.settings)
        version_code.text = "v${AndroidUtils.getVersionName(activity)}"
        initUI()
        initEvents()
    }

    private fun initUI() {
        val settings = userDataManager.userData.settings
        // The notification and "show" flags count any non-zero value as on. hide_from_all is a
        // "hide" flag, so 0 turns its switch on.
        switch_messages.isChecked = settings.message_notification != 0
        switch_likes.isChecked = settings.liked_me_notification != 0
        switch_email_notifucations.isChecked = settings.email_notification != 0
        switch_show.isChecked = settings.hide_from_all == 0

        switch_show_my_distance.isChecked = settings.show_distance != 0
        switch_online.isChecked = settings.show_online_status != 0
        // Unlike hide_from_all, hide_except_like is not inverted, so 1 turns its switch on.
        switch_only_people_i_like.isChecked = settings.hide_except_like != 0

        val passcode = AppConstant.SPNAME_CACHE.getSharedPreference().getString(
            AppConstant.SPKEY_PASSCODE,
            ""
        )
        // A null or empty stored passcode leaves the switch off; any saved value turns it on.
        switch_touchid.isChecked = !passcode.isNullOrEmpty()
    }

    private fun initEvents() {

        // Changes only the cached settings right away; the server gets the value when
        // onDestroyView calls changeSetting. For example, unchecking sets hide_from_all to 1.
        switch_show.setOnCheckedChangeListener { buttonView, isChecked ->
            val settings = userDataManager.userData.settings
            settings?.hide_from_all = (!isChecked).toInt()
        }
        // A click listener sees the state after the toggle: turning on starts passcode creation,
        // and turning off writes an empty passcode, which initUI later reads as off.
        switch_touchid.setOnClickListener {
            if (switch_touchid.isChecked) {
                PassCodeActivity.intentToCreatePassword(_mActivity)
            } else {
                AppConstant.SPNAME_CACHE.getSharedPreference().edit {
                    putString(AppConstant.SPKEY_PASSCODE, "")
                }
            }

        }
        switch_only_people_i_like.setOnClickListener {
            if (switch_only_people_i_like.isChecked) {
                // A non-VIP user who turns this on is sent to VipFragment with argument 5 and the
                // switch is reverted, so onDestroyView sends 0. Turning it off needs no check.
                if (!userDataManager.isVip) {
                    start(VipFragment.newInstance(5))
                    switch_only_people_i_like.isChecked = false
                }
            }
        }

        btn_restore_purchases.setOnClickListener {
            // Assumes the host is MainActivity; the cast throws otherwise.
            val mainActivity = _mActivity as MainActivity
            val billingProcessor = mainActivity.billingProcessor
            billingProcessor.loadOwnedPurchasesFromGoogle()

            // Looks up the subscription for AppConstant.productId after reloading owned purchases;
            // if none is found the tap does nothing.
            var sTransactionDetails =
                billingProcessor.getSubscriptionTransactionDetails(AppConstant.productId)

            sTransactionDetails?.run {
                mainActivity.verifyOrder(this, true)
            }
        }


        btn_change_email.setOnClickListener {
            start(ChangeEmailFragment())
        }

        btn_change_password.setOnClickListener {
            start(ChangePasswordFragment())
        }
        btn_deactivate_account.setOnClickListener {
            // The same fragment handles both actions; false here means deactivate, true below
            // means delete.
            start(DeactivateAccountFragment.newInstace(false))
        }
        btn_delete_account.setOnClickListener {
            start(DeactivateAccountFragment.newInstace(true))
        }

        btn_rate_us.setOnClickListener {
            _mActivity.gotoMarket()
        }
        btn_about_app.setOnClickListener {
            start(AboutFragment())
        }

        btn_logout.setOnClickListener {
            showLoginOutPhotosDialog()
        }

        btn_send_feedback.setOnClickListener {
            try {
                // ACTION_SENDTO with a mailto: URI offers only apps that handle mail.
                val intent = Intent(Intent.ACTION_SENDTO);
                intent.data = Uri.parse("mailto:support@app.example");

                // Subject is username/gender label/email. The label is found by matching the key
                // to gender.toString(), e.g. gender 2 looks up key "2"; with no match the template
                // prints "null".
                intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Feedback from ${userDataManager.userData.username}/${genders.firstOrNull { it.key == userDataManager.userData.gender.toString() }?.value}/${userDataManager.userData.email}"
                );

                val appversion = AndroidUtils.getVersionName(activity)
                val ossystemVersion = AndroidUtils.getSystemVersion()
                val boardId = Build.BOARD
                val deviceModel = Build.MODEL
                val userid = userDataManager.userData.usr_id
                // The body asks for screenshots and then lists OS, app version, system version,
                // board, model and user id, one per line.
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    "We highly appreciate it if you could upload some screenshots about the problems or questions.\n\n\nos: Android\napp version: $appversion\nsystem version: $ossystemVersion\nandroid board:$boardId\nandroid model:$deviceModel\nuser id:$userid\n"
                )
                startActivity(intent)
            } catch (er: Exception) {
                er.printStackTrace()
                // no mail app available to handle the intent
                showSendEMailDialog()
            }
        }
    }

    private fun showLoginOutPhotosDialog() {
        Logger.d("showLoginOutPhotosDialog")
        // Cancel has no handler and only closes the dialog; Continue runs logout.
        KQMUIDialog.KMessageDialogBuilder(_mActivity)
            .setTitle("Warning")
            .setMessage(R.string.are_you_sure_to_logout)
            .addAction("Cancel", null)
            .addAction(
                "Continue"
            ) { dialog, index ->
                logout()
                Logger.d("showLoginOutPhotosDialog==>logout")
            }
            .show()
    }

    private fun showSendEMailDialog() {
        KQMUIDialog.KMessageDialogBuilder(_mActivity)
            .setTitle(R.string.no_mail_accounts)
            .setMessage(R.string.enable_send_email)
            .addAction("Ok", null)
            .show()
    }

    private fun logout() {
        // The loading dialog opened here is closed in onFinish.
        showLoadingDialog()
        requestCallAndAddStack(RestClient.getInstance().logout(), object : CustomCallBack() {
            override fun onSuccess(call: Call<String>, respone: String) {
                // Local user data is cleared only after the server confirms, so a failed request
                // keeps the user logged in and shows the error as a toast.
                userDataManager.logout()
                SplashActivity.logoutAccount(activity)
            }

            override fun onError(code: Int, message: String) {
                toast(message)
            }

            override fun onFinish(call: Call<String>) {
                super.onFinish(call)
                dismissLoadingDialog()
            }
        })
    }

    override fun onDestroyView() {
        RxBus.get().unregister(this)
        val mainActivity = _mActivity as MainActivity
        // "Show me" is stored inverted as the server's hide_from_all flag
        mainActivity.changeSetting(
            "${(!switch_show.isChecked).toInt()}",
            "${switch_online.isChecked.toInt()}",
            "${switch_likes.isChecked.toInt()}",
            "${switch_messages.isChecked.toInt()}",
            "${switch_email_notifucations.isChecked.toInt()}",
            "${switch_show_my_distance.isChecked.toInt()}",
            "${switch_only_people_i_like.isChecked.toInt()}"
        )
        // The switches are read before super.onDestroyView runs.
        super.onDestroyView()
    }

    @Subscribe
    fun updateUI(event: HideProfileChangeEvent) {
        // The safe call skips the update when the view is gone. Unchecking fires switch_show's
        // change listener, which sets hide_from_all to 1 in the cached settings.
        switch_show?.isChecked = false
    }


}
