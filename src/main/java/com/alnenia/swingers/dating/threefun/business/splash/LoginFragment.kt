/*
 * Runs the login screen, offering three ways in: email and password, Facebook, and phone through
 * Account Kit. Each way ends in a server login call; on success the user data in userDataManager
 * is filled, USER_NAME and USER_TYPE are written to the "USERPROFILE" preferences, and
 * refreshUserProfile fetches the profile and opens the home screen. The Facebook and phone ways
 * both go through an external activity whose result comes back in onActivityResult. Error code 109
 * opens an activation dialog that repeats the same login with activate_account set to "1". The
 * loading dialog stays up across these steps and is dismissed on failure branches or when the
 * profile request finishes.
 */
package com.alnenia.swingers.dating.threefun.business.splash

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.annotation.UiThread
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo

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
import com.alnenia.swingers.dating.threefun.extension.getColorCompat
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference

import kotlinx.android.synthetic.main.fragment_login.*

import org.json.JSONObject

import retrofit2.Call

class LoginFragment : KFragment() {

    /**
     * Request code for the Account Kit activity; onActivityResult uses it to tell that result
     * apart from Facebook's.
     */
    private val APP_REQUEST_CODE = 99
    /**
     * Null until facebookLogin first runs, which creates a new one on each call; onActivityResult
     * forwards results to it and onDestroyView unregisters it.
     */
    private var callbackManager: CallbackManager? = null

    /**
     * Built once on first use and reused by every Facebook login; it receives the Graph "me" JSON
     * and turns it into the server login parameters.
     */
    private val callback: Utility.GraphMeRequestWithCacheCallback by lazy {
        object : Utility.GraphMeRequestWithCacheCallback {

            override fun onSuccess(userInfo: JSONObject) {
                Logger.d(userInfo)
                // The reply can arrive after the fragment is detached, so nothing more is done
                // then.
                if (!isAdded) return
                if (userInfo.has("id")) {
                    val username = userInfo.optString("first_name")
                    val gender = userInfo.optString("gender")
                    // Any value other than "male", including an empty one, becomes 2.
                    val genderIntValue = if (gender == "male") 1 else 2
                    val bitrhday = userInfo.optString("birthday")// mm/dd/yyyy
                    val email_verified = userInfo.optString("verified")
                    val email = userInfo.optString("email")
                    val photoUrl = userInfo.getJSONObject("picture")?.getJSONObject("data")?.getString("url") ?: ""
                    // A birthday without its year or day counts as missing.
                    if (email.isNullOrEmpty() || bitrhday.isNullOrEmpty() || bitrhday.split("/").size < 3) {
                        dismissLoadingDialog()
                        toast(R.string.facebook_permissions_description)
                        return
                    }
                    // reorder to yyyy-mm-dd
                    val birthday = bitrhday.split("/").let {
                        "${it[2]}-${it[0]}-${it[1]}"
                    }
                    val currentAccessToken = AccessToken.getCurrentAccessToken()
                    // The birthday here is already reordered, e.g. "07/04/1990" becomes
                    // "1990-07-04".
                    val paramMap = mutableMapOf<String, String>().apply {
                        put("username", username)
                        put("email", email)
                        put("gender", genderIntValue.toString())
                        put("birthday", birthday)
                        put("photo_url", photoUrl)
                        // An empty token is sent when no current access token exists.
                        put("access_token", currentAccessToken?.token ?: "")
                        put("email_verified", email_verified)
                        // "0" on the first attempt; showActivateAccountDialog sets it to "1" in
                        // this same map and resends it.
                        put("activate_account", "0")
                    }
                    requestFBlogin(paramMap)
                } else {
                    // A reply without "id" only hides the loading dialog, with no message.
                    dismissLoadingDialog()
                }
            }

            override fun onFailure(error: FacebookException) {
                dismissLoadingDialog()
            }
        }
    }

    /**
     * Sets up the views and pre-fills the email field only when the last saved login was an email
     * login (USER_TYPE 0) with a stored name.
     */
    override fun init(savedInstanceState: Bundle?) {
        initTopbar(R.string.login)
        et_password.typeface = Typeface.DEFAULT
        et_password.transformationMethod = PasswordTransformationMethod()
        // Both reads use the same "USERPROFILE" preferences that handleResult and
        // requestAccountKit write.
        val defaultSharedPreference = "USERPROFILE".getSharedPreference()
        val userName = "USERPROFILE".getSharedPreference().getString("USER_NAME", "")
        val usertype = defaultSharedPreference.getInt("USER_TYPE", 0)
        // USER_TYPE 1 (Facebook) also stores an email, but it is not pre-filled here because only
        // type 0 qualifies.
        if ((usertype == 0 && !userName.isNullOrEmpty())) {
            et_email.setText(userName)
            et_password.requestFocus()
        }
        login_phone.setOnClickListener { phoneLogin() }
        login_email.setOnClickListener { loginWithEmailView() }
        login_facebook.setOnClickListener { facebookLogin() }
        btn_forgetpassword.setOnClickListener {
            start(ForgetPasswordFragment.newInstance())
        }
        // Handles both the keyboard's Done action and a hardware Enter key-down; returning true
        // consumes the event.
        et_password.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && (event.action == KeyEvent.ACTION_DOWN) && (event.keyCode == KeyEvent.KEYCODE_ENTER))) {
                loginWithEmailView()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        tv_terms_of_use.setOnClickListener { BrowserActivity.intentTo(_mActivity, AppConstant.termsOfUseHtml) }
        tv_privacy_policy.setOnClickListener { BrowserActivity.intentTo(_mActivity, AppConstant.privacyPolicyHtml) }
    }

    /**
     * activate_account is "0" for a normal attempt and "1" when called from the activation dialog;
     * the fields are read again at that time.
     */
    private fun loginWithEmailView(activate_account: String = "0") {
        val email = et_email.text.toString().trim()
        val password = et_password.text.toString().trim()
        // Checks run on trimmed text; the password must pass checkPassword with the bounds 6 and
        // 16.
        if (!email.checkEmail()) {
            toast(R.string.email_is_invaild)
            return
        }
        if (!password.checkPassword(6, 16)) {
            toast(R.string.password_is_invaild)
            return
        }
        // The dialog stays visible until refreshUserProfile finishes, or until onError below.
        showLoadingDialog()
        requestCallAndAddStack(RestClient.getInstance().login(email, password, activate_account),
            object : CustomCallBack() {
                override fun onSuccess(call: Call<String>, respone: String) {
                    val jsonObject = JSON.parseObject(respone)
                    // parseUserData fills the manager's user data, and the lines after it
                    // overwrite email, password and accountType with the values typed in.
                    ParseUserDataUtil.parseUserData(jsonObject, false)
                    val userData = userDataManager.getUserData()
                    userData.email = email
                    userData.password = password
                    userData.accountType = 0
                    handleResult(userData)
                }

                override fun onError(code: Int, message: String) {
                    dismissLoadingDialog()
                    if (ErrorCode.ErrorCode_109 == code) {
                        // A null map with type 0 makes the dialog call loginWithEmailView("1")
                        // instead of reusing parameters.
                        showActivateAccountDialog(null, 0)
                    } else {
                        toast(message)
                    }
                }
            })
    }

    /**
     * A reply with "last_login" is treated as a known account and fully parsed; otherwise only
     * session_id and usr_id come from the reply and the rest from paramMap.
     */
    private fun requestFBlogin(paramMap: MutableMap<String, String>) {
        requestCallAndAddStack(RestClient.getInstance().fbLogin(paramMap), object : CustomCallBack() {
            override fun onSuccess(call: Call<String>, respone: String) {
                val jsonObject = JSON.parseObject(respone)
                val userData: UserBean
                if (jsonObject.containsKey("last_login")) {
                    ParseUserDataUtil.parseUserData(jsonObject, false)
                    userData = userDataManager.getUserData()
                } else {
                    val username = paramMap["username"]
                    // The callback stored gender as the string of 1 or 2.
                    val gender = Integer.parseInt(paramMap["gender"]!!)
                    val birthday = paramMap["birthday"]
                    userData = userDataManager.getUserData()
                    userData.username = username
                    userData.gender = gender
                    userData.session_id = jsonObject.getString("session_id")
                    userData.usr_id = jsonObject.getString("usr_id")
                    userData.birthday = birthday
                }
                userData.email = paramMap["email"]
                // Type 1 marks a Facebook login and is saved as USER_TYPE by handleResult.
                userData.accountType = 1
                handleResult(userData)
            }

            override fun onError(code: Int, message: String) {
                if (ErrorCode.ErrorCode_109 == code) {
                    showActivateAccountDialog(paramMap, 1)
                } else {
                    toast(message)
                }
                // Dismissed after the dialog or toast is shown, on every error.
                dismissLoadingDialog()
            }
        })
    }

    /**
     * Unregisters the callback that facebookLogin registered on the shared LoginManager.
     */
    override fun onDestroyView() {
        callbackManager?.let {
            LoginManager.getInstance().unregisterCallback(it)
        }
        super.onDestroyView()
    }

    /**
     * Persists the user data, records the email and account type for the next visit, then fetches
     * the profile, which closes the loading dialog.
     */
    private fun handleResult(userbean: UserBean) {
        userDataManager.update()
        "USERPROFILE".getSharedPreference().edit {
            this.putString("USER_NAME", userbean.email)
            this.putInt("USER_TYPE", userbean.accountType)
        }
        refreshUserProfile()
    }

    /**
     * Both success and error open the home screen, so a failed profile fetch does not block login;
     * success parses the profile with the flag true.
     */
    fun refreshUserProfile() {
        requestCallAndAddStack(RestClient.getInstance().userProfile(userDataManager.getUserData().usr_id),
            object : CustomCallBack() {
                override fun onSuccess(call: Call<String>, respone: String) {
                    val jsonObject = JSON.parseObject(respone)
                    ParseUserDataUtil.parseUserData(jsonObject, true)
                    MainActivity.goHome(_mActivity)
                }

                override fun onError(code: Int, message: String) {
                    MainActivity.goHome(_mActivity)
                }

                // Runs after success or error, so the loading dialog is hidden in both cases.
                override fun onFinish(call: Call<String>) {
                    super.onFinish(call)
                    dismissLoadingDialog()
                }
            })
    }

    /**
     * Clears any current token and profile so the Facebook login starts fresh; the result comes
     * back through onActivityResult, which reaches the callback registered below.
     */
    private fun facebookLogin() {
        AccessToken.setCurrentAccessToken(null)
        Profile.setCurrentProfile(null)
        val loginManager = LoginManager.getInstance()
        val permissions = arrayListOf("email", "public_profile", "user_birthday")
        loginManager.logInWithReadPermissions(this, permissions)

        callbackManager = CallbackManager.Factory.create()
        val loginCallback = object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult?) {
                val currentAccessToken = AccessToken.getCurrentAccessToken()
                // Without a usable token, no Graph request is made.
                if (currentAccessToken == null || currentAccessToken.token.isNullOrEmpty()) {
                    Profile.setCurrentProfile(null)
                    return
                }
                // Fetches the "me" data with the token; the lazy callback above continues the
                // flow.
                FacebookHelper.getGraphRequestWithCacheAsync(currentAccessToken.token, callback)
            }

            override fun onCancel() {
                dismissLoadingDialog()
            }

            override fun onError(error: FacebookException?) {
                dismissLoadingDialog()
            }
        }
        loginManager.registerCallback(callbackManager, loginCallback)
    }

    @UiThread
    private fun showActivateAccountDialog(paramMap: MutableMap<String, String>?, logintype: Int) {
        // logintype 0 is email, 1 Facebook and 2 Account Kit; Cancel does nothing, Activate
        // repeats that login with activate_account "1", writing it into the passed map.
        KQMUIDialog.KMessageDialogBuilder(_mActivity)
            .setTitle(R.string.activate_account)
            .setMessage(R.string.your_account_has_been_deactivate_activate_account)
            .setCanceledOnTouchOutside(false)
            .addAction("Cancel", null)
            .addAction("Activate") { dialog, index ->
                when (logintype) {
                    0 -> loginWithEmailView("1")
                    1 -> {
                        if (paramMap != null) {
                            paramMap["activate_account"] = "1"
                            requestFBlogin(paramMap)
                        }
                    }
                    2 -> {
                        if (paramMap != null) {
                            paramMap["activate_account"] = "1"
                            requestAccountKit(paramMap)
                        }
                    }
                }
            }
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null Intent stops both the Facebook and the Account Kit handling.
        if (data == null) return
        // Forwarded for every request code; the Facebook callback manager acts only on its own
        // results.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        // Account Kit result: an error is checked first, then cancellation, and only then is the
        // account fetched.
        if (requestCode == APP_REQUEST_CODE) {
            val loginResult = data.getParcelableExtra<AccountKitLoginResult>(AccountKitLoginResult.RESULT_KEY)
            if (loginResult.error != null) {
                toast(loginResult.error!!.errorType.message)
            } else if (loginResult.wasCancelled()) {
                toast("Login Cancelled")
            } else {
                showLoadingDialog()
                AccountKit.getCurrentAccount(object : AccountKitCallback<Account> {
                    override fun onSuccess(account: Account?) {
                        if (account == null) return
                        val accountKitId = account.id
                        val phoneNumber = account.phoneNumber
                        // Holds only accountkit_id and phone; activate_account is added only when
                        // the activation dialog retries.
                        val paramMap = mutableMapOf<String, String>().apply {
                            put("accountkit_id", accountKitId)
                            put("phone", phoneNumber.rawPhoneNumber)
                        }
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

    /**
     *login with phone
     */
    private fun phoneLogin() {
        if (!isAdded) return
        // Opens the Account Kit phone login with a token response, themed with the main color; its
        // result returns to onActivityResult under APP_REQUEST_CODE.
        val intent = Intent(_mActivity, AccountKitActivity::class.java)
        val configurationBuilder = AccountKitConfiguration.AccountKitConfigurationBuilder(
            LoginType.PHONE,
            AccountKitActivity.ResponseType.TOKEN
        )
        configurationBuilder.setUIManager(
            SkinManager(
                SkinManager.Skin.CLASSIC,
                _mActivity.getColorCompat(R.color.color_main)
            )
        )
        intent.putExtra(
            AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
            configurationBuilder.build()
        )
        startActivityForResult(intent, APP_REQUEST_CODE)
    }

    private fun requestAccountKit(paramMap: MutableMap<String, String>) {
        // Read before the call so a new account can be given the phone number.
        val phone = paramMap["phone"]
        requestCallAndAddStack(RestClient.getInstance().accountKitReg(paramMap), object : CustomCallBack() {
            override fun onSuccess(call: Call<String>, respone: String) {
                val jsonObject = JSON.parseObject(respone)
                // As in requestFBlogin, "last_login" marks a known account that is fully parsed;
                // otherwise only the session and user ids come from the reply.
                val userData: UserBean?
                if (jsonObject.containsKey("last_login")) {
                    ParseUserDataUtil.parseUserData(jsonObject, false)
                    userData = userDataManager.getUserData()
                } else {
                    // For a new account the phone, session_id and usr_id are set on the manager's
                    // current object.
                    userData = userDataManager.getUserData().let {
                        it.phone = phone
                        it.session_id = jsonObject.getString("session_id")
                        it.usr_id = jsonObject.getString("usr_id")
                        return@let it
                    }
                }
                val usr_id = userData?.usr_id
                // Without a usr_id the flow stops here, with the dialog hidden and no navigation.
                if (usr_id.isNullOrEmpty()) {
                    dismissLoadingDialog()
                    return
                }
                // USER_NAME is removed so init will not pre-fill the email field, and USER_TYPE 2
                // marks a phone login.
                userData?.run {
                    "USERPROFILE".getSharedPreference().edit {
                        remove("USER_NAME")
                        this.putInt("USER_TYPE", 2)
                    }
                    this.accountType = 2
                    userDataManager.update()
                }
                // Fetches the profile and then opens the home screen.
                refreshUserProfile()
            }

            override fun onError(code: Int, message: String) {
                dismissLoadingDialog()
                if (ErrorCode.ErrorCode_109 == code) {
                    // The same map is reused, so the retry sends the same accountkit_id and phone.
                    showActivateAccountDialog(paramMap, 2)
                } else {
                    toast(message)
                }
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_login
    }

    companion object {

        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun newInstance(): LoginFragment {
            val args = Bundle()
            val fragment = LoginFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
