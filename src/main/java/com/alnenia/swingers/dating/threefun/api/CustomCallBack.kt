/*
 * Base Retrofit callback that turns raw String responses into onSuccess or onError calls carrying
 * an integer code and a message, with onFinish as an optional hook. onResponse drops cancelled
 * calls and sends empty bodies to onFailure. It then checks the HTTP status, the JSON shape and
 * any error_code field before reporting success. onFailure maps transport errors to the local
 * codes 888, 889 or 900. Code 99 can start a background login through a second instance with
 * reLogin set, and code 122 marks the account as blocked and logs out.
 */
package com.alnenia.swingers.dating.threefun.api

import com.alibaba.fastjson.JSON
import com.quavimex.android.app.App
import com.quavimex.android.app.UserDataManager
import com.quavimex.android.bean.profile.ParseUserDataUtil
import com.quavimex.android.utils.NetUtils
import com.orhanobut.logger.Logger
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.activitys.SplashActivity
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.edit
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference
import com.alnenia.swingers.dating.threefun.manager.ActivitysManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException

abstract class CustomCallBack : Callback<String> {

    /**
     * Set only on the internal re-login callback. When it is true, a successful body is handed to
     * ParseUserDataUtil, and the flag is then cleared.
     */
    var reLogin = false

    override fun onResponse(call: Call<String>, response: Response<String>) {
        // Cancelled calls end silently: neither onError nor onFinish runs.
        if (call.isCanceled) return

        val resultStr = response.body()
        // Retrofit leaves body() null for statuses outside 200–299. Such responses, like empty
        // bodies, go through onFailure and arrive as 888 or 900, never as their HTTP code.
        if (resultStr.isNullOrEmpty()) {
            onFailure(call, Throwable("Unknown http parse error!"))
            return
        }

        // On this path onFinish runs before onError or onSuccess, while onFailure calls it after
        // onError; either way it runs once per delivered result.
        onFinish(call)

        val httpErrorCode = response.code()
        // Only a 2xx status other than 200 reaches this check. For example, 201 becomes
        // onError(201, "unknown error") because that status has no string mapping.
        if (HttpURLConnection.HTTP_OK != httpErrorCode) {
            Logger.d(httpErrorCode)
            val errorMsg = ErrorCode.parseErrorCodeToString(httpErrorCode)
            onError(httpErrorCode, errorMsg)
            return
        }

        // A body that is not a JSON object (an HTML page, an array) is reported as an unknown error.
        val jsonObject = try { JSON.parseObject(resultStr) } catch (e: Exception) { null }
        if (jsonObject == null) {
            onError(ErrorCode.ErrorCode_900, "Unknown http parse error!")
            return
        }

        val userDataManager = UserDataManager.getInstance()
        // The key's presence alone means failure: a body with error_code 0 still calls onError(0,
        // "unknown error").
        if (jsonObject.containsKey("error_code")) {
            val errorCode = jsonObject.getIntValue("error_code")
            if (ErrorCode.ErrorCode_99 == errorCode) {
                // The login request gets a callback of its own, whose flag makes it parse the user
                // data. This caller gets only the onError below, and one onFinish.
                val reLoginCallBack = object : CustomCallBack() {
                    override fun onSuccess(call: Call<String>, respone: String) {}
                    override fun onError(code: Int, errorMessage: String) {}
                }
                reLoginCallBack.reLogin = true
                // If the user is logged in but has an empty password, no login is sent and the
                // caller only gets onError. If the user is logged out, the MainActivity instance,
                // if there is one, goes to SplashActivity.logoutAccount.
                if (userDataManager.isLogin()) {
                    //reLogin
                    if (!userDataManager.getUserData().password.isNullOrEmpty()) {
                        RestClient.getInstance()
                                .login(userDataManager.getUserData().email,
                                        userDataManager.getUserData().password, "0").enqueue(reLoginCallBack)
                    }
                } else {
                    ActivitysManager.getInstance().hasActivity(MainActivity::class.java)?.let {
                        SplashActivity.logoutAccount(it)
                    }
                }

                // 99 has no entry in parseErrorCodeToString, so the caller receives "unknown
                // error" as the message.
                val errorMsg = ErrorCode.parseErrorCodeToString(errorCode)
                onError(errorCode, errorMsg)
                return
            } else {
                val errorMsg = ErrorCode.parseErrorCodeToString(errorCode)
                onError(errorCode, errorMsg)
                // For 122 the subclass sees onError first, then the blocked flag is persisted, the
                // stored user is dropped and MainActivity, if present, is logged out.
                if (ErrorCode.ErrorCode_122 == errorCode) {
                    AppConstant.SPNAME_CACHE.getSharedPreference().edit { putBoolean(AppConstant.SPKEY_BLOCKED, true) }
                    userDataManager.logout()
                    ActivitysManager.getInstance().hasActivity(MainActivity::class.java)?.let {
                        SplashActivity.logoutAccount(it)
                    }
                }
            }
            return
        }

        // Reached only when there is no error_code key. For the re-login callback, the JSON is
        // parsed with the flag true before its empty onSuccess runs.
        if (reLogin) {
            //if it is re-login, parse it
            ParseUserDataUtil.parseUserData(jsonObject, true)
            this.reLogin = false
        }
        onSuccess(call, resultStr!!)
    }

    /**
     * Connectivity is checked first, so a timeout while offline is still reported as 888 with the
     * network_error string.
     */
    override fun onFailure(call: Call<String>, t: Throwable) {
        if (call.isCanceled) return
        Logger.e(t, "onFailure")
        if (!NetUtils.isConnected(App.getInstance())) {
            val errorMsg = App.getInstance().getString(R.string.network_error)
            onError(ErrorCode.ErrorCode_888, errorMsg)
        } else {
            // Both timeout types map to 889. Any other throwable, including the parse error
            // forwarded from onResponse, maps to 900 with its message.
            when (t) {
                is SocketTimeoutException,
                is TimeoutException ->
                    onError(ErrorCode.ErrorCode_889, t.message ?: "connection timed out")
                else ->
                    onError(ErrorCode.ErrorCode_900, t.message ?: App.getInstance().getString(R.string.network_error))
            }
        }
        onFinish(call)
    }

    /**
     * Lets subclasses tell lost connectivity or a timeout apart from server error codes.
     */
    protected fun connectError(code: Int): Boolean {
        return ErrorCode.ErrorCode_888 == code || ErrorCode.ErrorCode_889 == code
    }

    abstract fun onSuccess(call: Call<String>, respone: String)

    abstract fun onError(code: Int, errorMessage: String)

    open fun onFinish(call: Call<String>) {

    }

    /**
     * Codes 99 to 122 are compared against the JSON error_code field. 888, 889 and 900 are the
     * codes this class assigns to transport and parse failures.
     */
    companion object ErrorCode {
        val ErrorCode_99 = 99 //user auth expire
        val ErrorCode_100 = 100 //network error
        val ErrorCode_101 = 101 //email invalid
        val ErrorCode_102 = 102 //username invalid
        val ErrorCode_103 = 103 //gender invalid
        val ErrorCode_104 = 104 //birthday invalid
        val ErrorCode_105 = 105 //email duplicate
        val ErrorCode_106 = 106 //email do not exsits
        val ErrorCode_107 = 107 //email and password do not macth
        val ErrorCode_108 = 108 //password invalid
        val ErrorCode_109 = 109 //account is deactived
        val ErrorCode_110 = 110 //username duplicate
        val ErrorCode_111 = 111
        val ErrorCode_112 = 112 //payment invalid
        val ErrorCode_115 = 115 //public photos exceed the number
        val ErrorCode_116 = 116 //private photos exceed the number
        val ErrorCode_118 = 118
        val ErrorCode_119 = 119 //phone number invalid
        val ErrorCode_120 = 120
        val ErrorCode_121 = 121 //blocked by other user
        val ErrorCode_122 = 122 //black list by system
        val ErrorCode_888 = 888 //network error
        val ErrorCode_889 = 889 //socket timeout error
        val ErrorCode_900 = 900 //unknown error

        /**
         * Looks up a localized message through App. 99, 120, 888, 889, 900, HTTP statuses and any
         * other unlisted value fall to "unknown error", and 111 and 118 share
         * payment_system_error.
         */
        fun parseErrorCodeToString(code: Int): String {

            val tipRes = when {
                code == ErrorCode_100 -> R.string.network_error
                code == ErrorCode_101 -> R.string.email_is_invaild
                code == ErrorCode_102 -> R.string.username_is_invaild
                code == ErrorCode_103 -> R.string.gender_is_invaild
                code == ErrorCode_104 -> R.string.birthday_is_invaild
                code == ErrorCode_105 -> R.string.exsits_same_email
                code == ErrorCode_106 -> R.string.email_not_exsits
                code == ErrorCode_107 -> R.string.email_and_password_not_match
                code == ErrorCode_108 -> R.string.password_is_invaild
                code == ErrorCode_109 -> R.string.account_is_deactive
                code == ErrorCode_110 -> R.string.exsits_same_username
                code == ErrorCode_111 -> R.string.payment_system_error
                code == ErrorCode_112 -> R.string.payment_is_invaild
                code == ErrorCode_115 -> R.string.public_photos_exceed_the_number
                code == ErrorCode_116 -> R.string.private_photos_exceed_the_number
                code == ErrorCode_118 -> R.string.payment_system_error
                code == ErrorCode_119 -> R.string.phone_number_invaild
                code == ErrorCode_121 -> R.string.blocked_by_other
                code == ErrorCode_122 -> R.string.blocked_by_system
                else -> 0
            }

            // 0 marks "no match"; Android never assigns 0 as a resource id.
            return if (tipRes != 0) {
                App.getInstance().getString(tipRes)
            } else "unknown error"
        }
    }
}
