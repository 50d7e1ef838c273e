/*
 * Fetches the Facebook user's profile asynchronously: a GET to the Graph "me" node is built with
 * the given token and fields, run with executeAsync, and its response is passed on to the caller's
 * callback.
 */
package com.alnenia.swingers.dating.threefun.business.account.helper

import android.os.Bundle
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.internal.Utility

object FacebookHelper {

    fun getGraphRequestWithCacheAsync(accessToken: String, callback: Utility.GraphMeRequestWithCacheCallback) {
        getGraphMeRequestWithCache(accessToken, object : GraphRequest.Callback {
            override fun onCompleted(response: GraphResponse) {
                // An error sends its exception to onFailure, so onSuccess only gets responses
                // without an error.
                if (response.getError() != null) {
                    // Request failed, pass back the error.
                    callback.onFailure(response.getError()!!.getException())
                } else {
                    callback.onSuccess(response.getJSONObject())
                }
            }
        }).executeAsync()
    }

    private fun getGraphMeRequestWithCache(accessToken: String, callback: GraphRequest.Callback): GraphRequest {
        val parameters = Bundle()
        parameters.putString("fields", "id,first_name,picture,email,birthday,gender,verified")
        // The token goes in as a request parameter because the request is built with a null
        // AccessToken.
        parameters.putString(GraphRequest.ACCESS_TOKEN_PARAM, accessToken)
        return GraphRequest(null, "me", parameters, HttpMethod.GET, callback)
    }


}
