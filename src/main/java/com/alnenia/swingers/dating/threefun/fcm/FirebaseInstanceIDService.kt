/*
 * Handles FCM token refresh by sending the new token to the server through RestClient.deviceToken,
 * but only while a user is logged in. The call's success and error callbacks do nothing.
 */
package com.alnenia.swingers.dating.threefun.fcm

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.quavimex.android.app.UserDataManager
import com.orhanobut.logger.Logger
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.RestClient
import retrofit2.Call

class FirebaseInstanceIDService : FirebaseInstanceIdService() {
    override fun onTokenRefresh() {
        val refreshedToken = FirebaseInstanceId.getInstance().token
        registerToken(refreshedToken)
    }

    private fun registerToken(token: String?) {
        // A null or empty token is neither logged nor sent.
        if (token == null || token.isEmpty())
            return
        Logger.d("FCMToken=>%s", token)

        val userDataManager = UserDataManager.getInstance()
        // While logged out, the refreshed token is not sent here.
        if (userDataManager.isLogin) {
            RestClient.getInstance().deviceToken(token).enqueue(object : CustomCallBack() {
                override fun onError(code: Int, errorMessage: String) {}

                override fun onSuccess(call: Call<String>, respone: String) {}
            })
        }
    }
}
