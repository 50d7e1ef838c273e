/*
 * Registers or logs in a user by one of three routes: an email form, a Facebook login, and an
 * Account Kit phone login. Each route ends in a server call made through requestCallAndAddStack. A
 * successful reply fills the shared userDataManager user and records the account type (0 email, 1
 * Facebook, 2 phone) in the USERPROFILE preferences. refreshUserProfile then fetches the full
 * profile and opens the home screen. When the server answers ErrorCode_109, a dialog lets the user
 * resend the same parameter map with activate_account set to "1". Facebook and phone results both
 * return through onActivityResult, which feeds the Facebook callback manager and handles the
 * Account Kit request code.
 */
package com.alnenia.swingers.dating.threefun.business.splash

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.method.PasswordTransformationMethod
import com.alibaba.fastjson.JSON
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.accountkit.Account
import com.facebook.accountkit.AccountKit
import com.facebook.accountkit.AccountKitCallback
import com.facebook.accountkit.AccountKitError
import com.facebook.accountkit.AccountKitLoginResult
import com.facebook.accountkit.ui.AccountKitActivity
import com.facebook.accountkit.ui.AccountKitConfiguration
import com.facebook.accountkit.ui.LoginType
import com.facebook.accountkit.ui.SkinManager
import com.facebook.internal.Utility
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.quavimex.android.bean.profile.ParseUserDataUtil
import com.quavimex.android.bean.profile.UserBean
import com.orhanobut.logger.Logger
import com.qmuiteam.qmui.widget.dialog.KQMUIDialog
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.BrowserActivity
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.RestClient
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.business.account.helper.FacebookHelper
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.checkEmail
import com.alnenia.swingers.dating.threefun.extension.checkPassword
import com.alnenia.swingers.dating.threefun.extension.edit
import com.alnenia.swingers.dating.threefun.extension.getTimestamp
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference
import kotlinx.android.synthetic.main.fragment_sign_up.*
import retrofit2.Call
import java.util.Calendar
import java.util.Date

/**
 * Screen built on KFragment through the getLayoutId and init hooks. The loading dialog shown
 * before each request is closed in the error branches, or by refreshUserProfile's onFinish once
 * signup succeeds.
 */
class SignUpFragment : KFragment() {


    /**
     * Request code passed to startActivityForResult in phoneLogin and compared in onActivityResult
     * to pick out the Account Kit result.
     */
    val APP_REQUEST_CODE = 99
    private var activate_account = "0"
    override fun getLayoutId(): Int {
        return R.layout.fragment_sign_up
    }

    override fun init(savedInstanceState: Bundle?) {
        initTopbar(R.string.sign_up)

        // The default birthday is today minus 30 years. If the current year is N, it becomes the
        // same month and day in year N − 30. emailSignup sends this value, since nothing on this
        // screen changes it.
        selectbirthdaydate = Calendar.getInstance()
        selectbirthdaydate.time = Date()
        val year = selectbirthdaydate[Calendar.YEAR] - 30
        selectbirthdaydate[Calendar.YEAR] = year

        // The font is reset to the default and the text is masked in code, so both hold whatever
        // the layout declares for the field.
        et_password.typeface = Typeface.DEFAULT
        et_password.transformationMethod = PasswordTransformationMethod()

        btn_signup.setOnClickListener { emailSignup() }

        tv_signup_phone.setOnClickListener { phoneLogin() }

        btn_fb_signup.setOnClickListener { facebookSignup() }


        // Both links open in BrowserActivity with HTML locations taken from AppConstant.
        tv_terms_of_use.setOnClickListener { BrowserActivity.intentTo(_mActivity, AppConstant.termsOfUseHtml) }
        tv_privacy_policy.setOnClickListener { BrowserActivity.intentTo(_mActivity, AppConstant.privacyPolicyHtml) }
    }

    /**
     * Replaced on each facebookSignup call and unregistered in onDestroyView. While it is null,
     * onActivityResult forwards nothing to the Facebook SDK.
     */
    private var callbackManager: CallbackManager? = null

    /** Signs up with the screen's name, email, password and gender, and the default birthday. */
    private fun emailSignup() {
        // All three fields are trimmed, so leading or trailing spaces in a password are dropped
        // before the length check.
        val name = et_username.text.toString().trim()
        val email = et_email.text.toString().trim()
        val password = et_password.text.toString().trim()
        if (!email.checkEmail()) {
            toast(R.string.email_is_invaild)
            return
        }
        // The bounds 6 and 16 are handed to the checkPassword extension, which decides how they
        // apply.
        if (!password.checkPassword(6, 16)) {
            toast(R.string.password_is_invaild)
            return
        }
        // Gender travels as a string code: "2" when the woman option is checked, otherwise "1".
        // signupOk turns it back into an Int.
        val gender = if (rb_woman.isChecked) "2" else "1"
        // Formatted as yyyy-MM-dd, the same shape the Facebook route builds from its MM/DD/YYYY
        // value.
        val birthday = selectbirthdaydate.time.getTimestamp("yyyy-MM-dd")
        showLoadingDialog()
        // A successful reply goes to signupOk with type 0. The typed password is passed along so
        // it can be stored on the user.
        requestCallAndAddStack(RestClient.instance.register(name, email, gender, birthday, password), object : CustomCallBack() {
            override fun onSuccess(call: Call<String>, respone: String) {
                signupOk(0, respone, name, email, gender, password, birthday)
            }

            override fun onError(code: Int, message: String) {
                dismissLoadingDialog()
                toast(message)
            }
        })
    }
    private lateinit var selectbirthdaydate: Calendar

    private fun facebookSignup() {
        // Clearing the current profile first means the login does not start with a previous
        // account's profile still held by the SDK.
        Profile.setCurrentProfile(null)
        val loginManager = LoginManager.getInstance()
        loginManager.logInWithReadPermissions(this, arrayListOf("email", "public_profile", "user_birthday"))
        val callback = object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {
                // The login result can arrive after the fragment is detached. Each handler returns
                // early in that case, so no dialog or toast touches a missing activity.
                if (isAdded.not()) {
                    return
                }
                // The token is read from AccessToken's current value, not from loginResult. When
                // it is null, the profile is cleared and no request or loading dialog follows.
                val token = AccessToken.getCurrentAccessToken()
                if (token == null) {
                    Profile.setCurrentProfile(null)
                } else {
                    showLoadingDialog()
                    // FacebookHelper fetches the user's graph data for the token. The fields read
                    // below (first_name, gender, birthday, verified, email, picture.data.url) come
                    // from that JSON.
                    FacebookHelper.getGraphRequestWithCacheAsync(token.token, object : Utility.GraphMeRequestWithCacheCallback {
                        override fun onSuccess(userInfo: org.json.JSONObject) {
                            if (isAdded.not()) {
                                return
                            }
                            Logger.d(userInfo)
                            // A reply without an id is treated as unusable: the dialog closes and
                            // nothing is sent to the server.
                            if (!userInfo.has("id")) {
                                dismissLoadingDialog()
                                return
                            }
                            val firstName = userInfo.optString("first_name")
                            // Any gender other than "male", including a missing one, maps to 2.
                            val fbGender = if (userInfo.optString("gender") == "male") 1 else 2
                            val fbBirthday = userInfo.optString("birthday")
                            val verified = userInfo.optString("verified")
                            val email = userInfo.optString("email")
                            val picture = userInfo.getJSONObject("picture")
                            val photoUrl = picture?.getJSONObject("data")?.getString("url") ?: ""
                            // Email and a full birthday are both required. If either is missing, no
                            // request is sent and the user is told which permissions are needed.
                            if (email.isNullOrEmpty() || fbBirthday.isNullOrEmpty() || fbBirthday.split("/").size < 3) {
                                dismissLoadingDialog()
                                toast(R.string.facebook_permissions_description)
                            } else {
                                // Facebook returns MM/DD/YYYY, the server expects YYYY-MM-DD
                                val bParts = fbBirthday.split("/")
                                // Parts [m, d, y] are rearranged as y-m-d. Only the first three
                                // parts are used, so a longer split is accepted.
                                val paramBirthday = "${bParts[2]}-${bParts[0]}-${bParts[1]}"
                                // The map is mutable because showActivateAccountDialog later sets
                                // activate_account to "1" on this same map before retrying.
                                val paramMap = mutableMapOf(
                                    "username" to firstName,
                                    "email" to email,
                                    "gender" to fbGender.toString(),
                                    "birthday" to paramBirthday,
                                    "photo_url" to photoUrl,
                                    "access_token" to token.token,
                                    "email_verified" to verified,
                                    "activate_account" to "0"
                                )
                                requestFBlogin(paramMap)
                            }
                        }

                        override fun onFailure(error: FacebookException) {
                            if (isAdded.not()) {
                                return
                            }
                            dismissLoadingDialog()
                        }
                    })
                }
            }

            override fun onCancel() {
                dismissLoadingDialog()
            }

            override fun onError(exception: FacebookException?) {
                dismissLoadingDialog()
                toast(exception?.message)
            }
        }
        // The callback is registered after the login is launched. This works because the result
        // only arrives later, when onActivityResult forwards it to this manager.
        callbackManager = CallbackManager.Factory.create()
        loginManager.registerCallback(callbackManager, callback)
    }

    /**
     * The same map is reused on an activation retry, so the retry carries every field of the first
     * attempt.
     */
    fun requestFBlogin(paramMap: MutableMap<String, String>){
        requestCallAndAddStack(RestClient.getInstance().fbLogin(paramMap), object : CustomCallBack() {
            override fun onSuccess(call: Call<String>,respone: String) {
                // The maps built in facebookSignup hold username, email, gender and birthday, so
                // these lookups find values. The password is empty because this route has none.
                signupOk(1,respone,paramMap["username"]!!, paramMap["email"]!!, paramMap["gender"]!!, "", paramMap["birthday"]!!)
            }
            override fun onError(code: Int, message: String) {
                // The server code ErrorCode_109 opens the activation dialog instead
                // of showing a toast. The loading dialog closes either way.
                if(ErrorCode.ErrorCode_109 == code){
                    showActivateAccountDialog(paramMap,1)
                }else{
                    toast(message)
                }
                dismissLoadingDialog()
            }
        })
    }

    /**
     * loginType picks the retry route: 1 resends through requestFBlogin and 2 through
     * requestAccountKit, while any other value makes Activate do nothing. Cancel only closes the
     * dialog, and touching outside does not close it.
     */
    private fun showActivateAccountDialog(paramMap: MutableMap<String, String>?,loginType:Int) {
        KQMUIDialog.KMessageDialogBuilder(_mActivity)
                .setTitle(R.string.activate_account)
                .setMessage(R.string.your_account_has_been_deactivate_activate_account)
                .setCanceledOnTouchOutside(false)
                .addAction("Cancel", null)
                .addAction("Activate") { dialog, index ->
                    when(loginType) {
                        1 ->{
                            paramMap?.let {
                                it["activate_account"] = "1"
                                requestFBlogin(it)
                            }
                        }
                        2 ->{
                            paramMap?.let {
                                it["activate_account"] = "1"
                                requestAccountKit(it)
                            }
                        }
                    }
                }
                .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the Facebook callback from the LoginManager singleton when the view goes, so
        // its handlers are no longer reached.
        callbackManager?.let { LoginManager.getInstance().unregisterCallback(it) }
        super.onDestroy()
    }


    /**
     * type is saved both as USER_TYPE and as accountType. A reply containing last_login is a full
     * user record parsed by ParseUserDataUtil. Otherwise only session_id and usr_id are read from
     * the reply, and the remaining fields come from the arguments.
     */
    private fun signupOk(type: Int, respone: String, firstname: String, email: String, gender: String, password: String, birthday: String) {
        val json = JSON.parseObject(respone)
        val userManager = userDataManager
        val user: UserBean
        if (json.containsKey("last_login")) {
            ParseUserDataUtil.parseUserData(json, false)
            user = userDataManager.userData
        } else {
            user = userManager.userData
            user.username = (firstname)
            user.gender = (gender.toInt())
            user.password = (password)
            user.email = (email)
            user.session_id = (json.getString("session_id"))
            user.usr_id = (json.getString("usr_id"))
            user.birthday = (birthday)
        }

        // An empty or null usr_id ends the flow with only the loading dialog closed: nothing is
        // saved and no message is shown.
        if (!user.usr_id.isNullOrEmpty()) {
            //save current user type
            "USERPROFILE".getSharedPreference().edit {
                // USER_NAME holds the email for both email and Facebook accounts; the phone route
                // removes it instead.
                putString("USER_NAME", email)
                putInt("USER_TYPE", type)
            }
            // Written after the branch so email and password are set on the user in both cases,
            // including after parseUserData.
            user.email = (email)
            user.password = (password)
            user.accountType = type
            // update() is called before refreshUserProfile, which reads usr_id back from the same
            // userDataManager.userData.
            userDataManager.update()
            refreshUserProfile()
        } else {
            dismissLoadingDialog()
        }
    }


    /**
     * The user is sent home whether the profile call succeeds or fails. onFinish closes the
     * loading dialog that the signup step left open. Success parses the profile with the true
     * flag, unlike the false used for signup replies.
     */
    fun refreshUserProfile() {
        val service = RestClient.getInstance()
        val user = userDataManager.userData
        requestCallAndAddStack(service.userProfile(user.usr_id), object : CustomCallBack() {
            override fun onFinish(call: Call<String>) {
                super.onFinish(call)
                dismissLoadingDialog()
            }

            override fun onSuccess(call: Call<String>,respone: String) {
                val data = JSON.parseObject(respone)
                ParseUserDataUtil.parseUserData(data, true)
                MainActivity.goHome(_mActivity)
            }

            override fun onError(code: Int, message: String) {
                MainActivity.goHome(_mActivity)
            }
        })
    }

    private fun phoneLogin() {
        if (isAdded.not()) {
            return
        }

        // Account Kit's phone flow is configured with the token response type and the classic skin
        // tinted with the app's main color. Its result returns to onActivityResult under
        // APP_REQUEST_CODE.
        val intent = Intent(_mActivity, AccountKitActivity::class.java)
        val skinManager = SkinManager(SkinManager.Skin.CLASSIC, ContextCompat.getColor(_mActivity, R.color.color_main))
        val builder = AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN)
        builder.setUIManager(skinManager)
        val configuration = builder.build()
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configuration)
        startActivityForResult(intent, APP_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without a data intent the method returns before either the Facebook or the Account Kit
        // handling runs.
        if (data == null) {
            return
        }
        // Every result that carries data goes to the Facebook callback manager first, whatever its
        // request code.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        if (requestCode == APP_REQUEST_CODE) { // confirm that this response matches your request
            // An error takes priority over a cancel. Only a result with neither leads to fetching
            // the current account.
            val loginResult: AccountKitLoginResult = data.getParcelableExtra("account_kit_log_in_result")
            if (loginResult.error != null) {
                toast(loginResult.error!!.errorType.message)
            } else if (loginResult.wasCancelled()) {
                toast("Login Cancelled")
            } else {
                showLoadingDialog()
                AccountKit.getCurrentAccount(object : AccountKitCallback<Account> {
                    override fun onSuccess(account: Account?) {
                        if (account == null) {
                            return
                        }
                        val accountKitId = account.id
                        val phone = account.phoneNumber.rawPhoneNumber

                        // Only accountkit_id and phone are sent at first; activate_account is
                        // added only when the activation dialog retries.
                        val paramMap = mutableMapOf(
                            "accountkit_id" to accountKitId,
                            "phone" to phone
                        )
                        requestAccountKit(paramMap)
                    }

                    override fun onError(error: AccountKitError?) {
                        dismissLoadingDialog()
                        toast(error?.userFacingMessage)
                    }
                })
            }
        }
    }

    private fun requestAccountKit(paramMap: MutableMap<String, String>) {

        // The phone is read before the request so the success handler can store it when the reply
        // lacks last_login.
        val phoneNumber = paramMap["phone"]
        requestCallAndAddStack(RestClient.getInstance().accountKitReg(paramMap), object : CustomCallBack() {
            override fun onSuccess(call: Call<String>,respone: String) {
                val json = JSON.parseObject(respone)
                val userManager = userDataManager
                val user: UserBean
                // Same split as in signupOk: a last_login reply is parsed in full, otherwise only
                // session_id and usr_id are copied along with the phone.
                if (json.containsKey("last_login")) {
                    ParseUserDataUtil.parseUserData(json, false)
                    user = userDataManager.userData
                } else {
                    user = userManager.userData
                    user.phone = (phoneNumber)
                    user.session_id = (json.getString("session_id"))
                    user.usr_id = (json.getString("usr_id"))
                }

                if (!user.usr_id.isNullOrEmpty()) {
                    //save current user type
                    "USERPROFILE".getSharedPreference().edit {
                        remove("USER_NAME")
                        putInt("USER_TYPE", 2)
                    }
                    user.accountType = 2
                    userDataManager.update()
                    refreshUserProfile()
                } else {
                    dismissLoadingDialog()
                }
            }

            override fun onError(code: Int, message: String) {
                Logger.d("$code $message")
                // Mirrors requestFBlogin's error handling, but the activation dialog retries with
                // type 2.
                if (ErrorCode.ErrorCode_109 == code) {
                    showActivateAccountDialog(paramMap,2)
                } else {
                    toast(message)
                }
                dismissLoadingDialog()
            }
        })
    }


    companion object {
        fun newInstance(): SignUpFragment {
            // The Bundle stays empty, so the fragment receives no arguments.
            val args = Bundle()
            val fragment = SignUpFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
