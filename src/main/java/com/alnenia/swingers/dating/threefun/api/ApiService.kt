/*
 * Declares the server's HTTP endpoints for Retrofit, which generates the implementation. Every
 * method is a POST whose Call yields the raw response body as a String, and a callback such as
 * CustomCallBack parses it as JSON. Form-encoded methods send their whole map as body fields. The
 * four upload methods put their map in the URL query and the file in one multipart part. No
 * request starts until the returned Call is executed or enqueued, and each Call can run only once.
 */
package com.alnenia.swingers.dating.threefun.api

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.QueryMap

/**
 * Each path begins with a slash, so Retrofit resolves it against the host of the base URL and
 * drops any path segments the base URL carries.
 */
interface ApiService {
    /**
     * A null value in a field map makes Retrofit throw IllegalArgumentException while it builds
     * the request, even though the map type allows nulls, so callers leave out keys they have no
     * value for.
     */
    @FormUrlEncoded
    @POST("/user/profile")
    fun userProfile(@FieldMap params: Map<String, String?>): Call<String>
    @Multipart
    @POST("/upload_photo")
    fun uploadPhoto(@QueryMap params: Map<String, String>,
                    @Part file: MultipartBody.Part): Call<String>

    @Multipart
    @POST("/upload_private_photo")
    fun uploadPrivatePhoto(@QueryMap params: Map<String, String>,
                           @Part file: MultipartBody.Part): Call<String>

    @Multipart
    @POST("/replace_photo")
    fun replacePhoto(@QueryMap params: Map<String, String>,
                     @Part file: MultipartBody.Part): Call<String>

    @FormUrlEncoded
    @POST("/remove_photo")
    fun removePhoto(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/set_profile_photo")
    fun setProfilePhoto(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/user/settings")
    fun changeSettings(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/user/change_password")
    fun changePassword(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/user/update_email")
    fun updateEmail(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/user/update_location")
    fun updateLocation(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/match_users")
    fun matchUsers(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/like_user")
    fun likeUser(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/dislike_user")
    fun dislikeUser(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/dislike_list")
    fun passedList(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/i_like_list")
    fun iLikeList(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/remove_chat_session")
    fun removeChatSession(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/block_user")
    fun blockUser(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/matched_list")
    fun matchedList(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/liked_me_list")
    fun likedMeList(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/chatted_list")
    fun chattedList(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/report_abuse")
    fun reportAbuse(@FieldMap params: Map<String, String?>): Call<String>

    /**
     * Same shape as uploadPhoto: the parameters travel in the query string and the image is the
     * only body part.
     */
    @Multipart
    @POST("/upload_verification_photo")
    fun uploadVerificationPhoto(@QueryMap params: Map<String, String>,
                                @Part file: MultipartBody.Part): Call<String>

    @FormUrlEncoded
    @POST("/cur_ver")
    fun checkupdate(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/gp_payment_notify")
    fun paymentNotify(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/can_chat_with")
    fun canChatWith(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/reset_push_badge")
    fun resetPushBadge(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/unblock_user")
    fun unblockUser(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/user/device_token")
    fun deviceToken(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/account_kit_reg")
    fun accountKitReg(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/user/update")
    fun userUpdate(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/user/forget_password")
    fun forgetPassword(@FieldMap params: Map<String, String?>): Call<String>

    /**
     * Register, fbLogin and login each return raw text; reading the user data out of it is left to
     * the callback.
     */
    @FormUrlEncoded
    @POST("/user/register")
    fun register(@FieldMap params: Map<String, String?>): Call<String>
    @FormUrlEncoded
    @POST("/fb_login")
    fun fbLogin(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/user/login")
    fun login(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/user/logout")
    fun logout(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/user/disable")
    fun disable(@FieldMap params: Map<String, String?>): Call<String>

    @FormUrlEncoded
    @POST("/user/delete")
    fun delete(@FieldMap params: Map<String, String?>): Call<String>

    /**
     * Like every method here, the result is only the body text; status codes and JSON error fields
     * are judged by the callback, not by this interface.
     */
    @FormUrlEncoded
    @POST("/user/refresh")
    fun refresh(@FieldMap params: Map<String, String?>): Call<String>

}
