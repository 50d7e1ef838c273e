/*
 * Builds one shared Retrofit client on a single OkHttp setup and turns each app action into a
 * parameter map for ApiService. Each public method returns an unexecuted Call<String>, so the
 * caller decides how to run it. The constructor sets the timeouts, DefaultInterceptor, a logging
 * interceptor, the cookie jar and the base URL before it creates the ApiService proxy, and every
 * public method depends on that setup. Most methods add app_type, and the sign-in and registration
 * methods also add the installation id as device_id plus an MD5 signature in t. Passwords are
 * MD5-hashed before sending, and uploads go as a multipart part named file.
 */
package com.alnenia.swingers.dating.threefun.api

import android.os.Handler
import android.os.Looper
import com.quavimex.android.app.App

import com.quavimex.android.http.cookies.ApiCookie
import com.quavimex.android.utils.MD5Util
import com.quavimex.dating.remote.converter.FastJsonConverterFactory
import com.orhanobut.logger.Logger
import com.alnenia.swingers.dating.threefun.ServerInstance
import com.alnenia.swingers.dating.threefun.base.Installation
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.LazyThreadSafetyMode

import net.idik.lib.cipher.so.CipherClient

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit

/**
 * Meant to be used through the companion's lazy singleton. Constructing it directly builds a
 * second, independent OkHttp client with its own interceptor chain and cookie jar.
 */
class RestClient {
    /**
     * Nullable var, but it is only assigned in init, before createHttpService reads it with !!.
     */
    private var builder: Retrofit.Builder? = null
    private val apiService: ApiService
    /**
     * Timeout values are in seconds because init passes them with TimeUnit.SECONDS.
     */
    private val DEFAULT_CONNECT_TIMEOUT = 15L
    private val DEFAULT_READ_TIMEOUT = 30L
    private val DEFAULT_WRITE_TIMEOUT = 15L
    /**
     * Kept as a builder rather than a built client: createHttpService calls build() on it, and
     * that yields a new OkHttpClient from the current settings.
     */
    private val httpClient: OkHttpClient.Builder

    companion object {
        /**
         * Renaming the getter for the JVM to instance() avoids a signature clash with the explicit
         * getInstance() below, which would otherwise compile to the same method.
         */
        @get:JvmName("instance")
        val instance: RestClient by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            RestClient()
        }

        /**
         * Method-style accessor that returns the same lazy singleton.
         */
        fun getInstance() = instance
    }

    init {
        // DefaultInterceptor is added before the logging interceptor, so it sees each request
        // first and its blocked check can throw before anything is logged or sent.
        var okHttpClientBuilder = OkHttpClient.Builder()
            .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(DefaultInterceptor())
        // At Level.NONE this interceptor logs nothing and only passes the request through.
        okHttpClientBuilder.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
        // OkHttp hands cookies from responses to ApiCookie and asks it for cookies on later
        // requests, which is how session state carries from login to the other calls on this
        // client.
        okHttpClientBuilder.cookieJar(ApiCookie(App.getInstance()))
        httpClient = okHttpClientBuilder
        // The base URL is read once, here. Later changes to ServerInstance.instance.apiUrl do not
        // move this Retrofit, but DefaultInterceptor compares each request against the current
        // value.
        builder = Retrofit.Builder()
            .baseUrl(ServerInstance.instance.apiUrl)
            .addConverterFactory(FastJsonConverterFactory.create())
            // Callbacks run on the main thread, as Retrofit does by itself only on a device's VM
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        // Must stay after httpClient and builder are assigned; createHttpService dereferences
        // builder with !! and builds httpClient.
        apiService = createHttpService(ApiService::class.java)
    }

    private fun <C> createHttpService(serviceClass: Class<C>): C {
        // Each call builds a fresh OkHttpClient and a fresh Retrofit from the shared builders,
        // then creates the service proxy.
        return builder!!.client(httpClient.build()).build().create(serviceClass)
    }

    private fun createFilePart(name: String, file: File): MultipartBody.Part {
        // Always sent as application/octet-stream, whatever the file's type. The body reads the
        // file when the request is written, so the file must still exist when the Call runs.
        val requestBody:RequestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file)
        // The form field is named by name, and the filename sent is the local file's own name.
        return MultipartBody.Part.createFormData(name, file.name, requestBody)
    }

    // Request signature: MD5 of the device id, the native key and the phone number
    private fun getTString(id: String, tel: String? = ""): String {
        // With the default tel of "", the digest covers only id plus the key. When accountKitReg
        // passes a null phone, Kotlin string concatenation appends the text null.
        val ret = MD5Util.get32MD53String(id + CipherClient.key() + tel)
        Logger.d(ret)
        return ret
    }

    fun login(username: String, password: String, activate_account: String): Call<String>
    {
        // LinkedHashMap keeps insertion order, so the map iterates its fields in the order they
        // are put.
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("username", username)
        password.let {
            // Only the hex digest from MD5Util is put in the map. The plaintext password is never
            // added.
            val strEncrypt:String = MD5Util.get32MD5String(it)
            parameters.put("password", strEncrypt)
        }
        parameters.put("activate_account", activate_account)
        parameters.put("app_type", AppConstant.app_type.toString())
        // The same installation id is sent as device_id and fed into the t signature, so the two
        // fields always describe one id.
        Installation.id(App.getInstance()).let {
            parameters.put("device_id", it)
            parameters.put("t", getTString(it))
        }
        return apiService.login(parameters)
    }

    fun register(username: String, email: String, gender: String, birthday: String, password: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("username", username)
        parameters.put("email", email)
        parameters.put("gender", gender)
        parameters.put("birthday", birthday)
        password?.let {
            val strEncrypt:String = MD5Util.get32MD5String(it)
            parameters.put("password", strEncrypt)
        }
        parameters.put("app_type", AppConstant.app_type.toString())
        Installation.id(App.getInstance()).let {
            parameters.put("device_id", it)
            parameters.put("t", getTString(it))
        }
        // Same signing steps as login: device_id and t come from Installation.id, with no phone in
        // the signature.
        return apiService.register(parameters)
    }

    /**
     * Writes app_type into the caller's own map, replacing any existing app_type entry, so the
     * caller sees the map changed after the call.
     */
    fun updateLocation(paramMap: MutableMap<String, String>):Call<String> {
        paramMap.put("app_type", AppConstant.app_type.toString())
        return apiService.updateLocation(paramMap)
    }

    /**
     * Mutates the caller's map. Any device_id, t or app_type already there is overwritten by put.
     */
    fun fbLogin(paramMap: MutableMap<String, String>):Call<String> {
        paramMap.put("app_type", AppConstant.app_type.toString())
        Installation.id(App.getInstance()).let {
            paramMap.put("device_id", it)
            paramMap.put("t", getTString(it))
        }
        return apiService.fbLogin(paramMap)
    }

    /**
     * All filters arrive as preformatted strings and are passed through unchanged. No range or
     * number checks happen here.
     */
    fun matchUsers(min_age: String, max_age: String, match_gender: String, latitude: String, longitude: String,
                   search_distance: String, from: String, offset: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("match_min_age", min_age)
        parameters.put("match_max_age", max_age)
        parameters.put("match_gender", match_gender)
        parameters.put("latitude", latitude)
        parameters.put("longitude", longitude)
        parameters.put("search_distance", search_distance)
        parameters.put("from", from)
        parameters.put("offset", offset)
        parameters.put("search_distance", search_distance)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.matchUsers(parameters)
    }

    fun likeUser(prof_id: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("prof_id", prof_id)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.likeUser(parameters)
    }

    fun dislikeUser(prof_id: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("prof_id", prof_id)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.dislikeUser(parameters)
    }

    /**
     * The photo uploads send an empty field map and no app_type. Only the multipart file part,
     * named file, carries data.
     */
    fun uploadPhoto(localFile: File):Call<String> {
        return apiService.uploadPhoto(LinkedHashMap<String, String>(), createFilePart("file", localFile))
    }

    fun uploadPrivatePhoto(localFile: File):Call<String> {
        return apiService.uploadPrivatePhoto(LinkedHashMap<String, String>(), createFilePart("file", localFile))
    }

    fun uploadVerificationPhoto(localFile: File):Call<String> {
        return apiService.uploadVerificationPhoto(LinkedHashMap<String, String>(), createFilePart("file", localFile))
    }

    /**
     * photo_id travels as a field next to the file part, and app_type is not added.
     */
    fun replacePhoto(id: String, localFile: File):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("photo_id", id)
        return apiService.replacePhoto(parameters, createFilePart("file", localFile))
    }

    fun userProfile(prof_id: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("prof_id", prof_id)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.userProfile(parameters)
    }

    fun refresh():Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.refresh(parameters)
    }

    /**
     * Zero and empty values mean "leave unchanged" and are left out. For example,
     * userUpdate(about_me = "hi") sends about_me and app_type only. A field therefore cannot be
     * set to an empty string or to 0 through this method.
     */
    fun userUpdate(username: String = "", gender: Int = 0, birthday: String = "", pusername: String = "", pbirthday: String = "",
                   match_gender: Int = 0, about_me: String = ""):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        if (username.isNotEmpty())
            parameters.put("username", username)
        if (gender != 0)
            parameters.put("gender", gender.toString())
        if (birthday.isNotEmpty())
            parameters.put("birthday", birthday)
        if (pusername.isNotEmpty())
            parameters.put("partner_username", pusername)
        if (pbirthday.isNotEmpty())
            parameters.put("partner_birthday", pbirthday)
        if(match_gender != 0)
            parameters.put("match_gender", match_gender.toString())
        if (about_me.isNotEmpty())
            parameters.put("about_me", about_me)
        // Emptiness is checked before app_type is added; otherwise the map would never be empty.
        // With every argument at its default, the exception is thrown synchronously and no Call is
        // created.
        if (parameters.isEmpty())
        {
            throw Exception("must upload a parameter")
        }
        else
            parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.userUpdate(parameters)
    }

    /**
     * Sends an empty field map, with no app_type and no device fields.
     */
    fun logout():Call<String> {
        return apiService.logout(LinkedHashMap<String, String>())
    }

    fun updateEmail(email: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("email", email)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.updateEmail(parameters)
    }

    fun forgetPassword(email: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("email", email)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.forgetPassword(parameters)
    }

    /**
     * type is sent as its decimal text under reason_id; for example, type 3 becomes "3".
     */
    fun disable(reason: String, type: Int):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("reason", reason)
        parameters.put("reason_id", type.toString())
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.disable(parameters)
    }

    fun delete(reason: String, type: Int):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("reason", reason)
        parameters.put("reason_id", type.toString())
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.delete(parameters)
    }

    fun deviceToken(token:String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("device_token", token)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.deviceToken(parameters)
    }

    fun reportAbuse(prof_id:String, reason:String, reason_id:String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("prof_id", prof_id)
        parameters.put("reason", reason)
        parameters.put("reason_id", reason_id)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.reportAbuse(parameters)
    }

    fun removePhoto(photo_id: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("photo_id", photo_id)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.removePhoto(parameters)
    }

    fun setProfilePhoto(photo_id: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("photo_id", photo_id)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.setProfilePhoto(parameters)
    }

    fun blockUser(prof_id: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("prof_id", prof_id)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.blockUser(parameters)
    }

    fun unblockUser(prof_id: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("prof_id", prof_id)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.unblockUser(parameters)
    }

    /**
     * Both the new and the current password are hashed the same way before they are put in the
     * map.
     */
    fun changePassword(new_password: String, password:String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        val newMd5:String = MD5Util.get32MD5String(new_password)
        parameters.put("new_password", newMd5)
        val md5:String = MD5Util.get32MD5String(password)
        parameters.put("password", md5)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.changePassword(parameters)
    }

    /**
     * Same rule as userUpdate: only non-empty strings are sent. If every argument is empty, the
     * method throws before app_type is added and before any Call exists.
     */
    fun changeSettings(hide_from_all: String = "", show_online_status: String = "", liked_me_notification: String = "",
                       message_notification: String = "", email_notification: String = "", show_distance: String = "",
                       hide_except_like: String = ""):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        if (hide_from_all.isNotEmpty())
            parameters.put("hide_from_all", hide_from_all)
        if (show_online_status.isNotEmpty())
            parameters.put("show_online_status", show_online_status)
        if (liked_me_notification.isNotEmpty())
            parameters.put("liked_me_notification", liked_me_notification)
        if (message_notification.isNotEmpty())
            parameters.put("message_notification", message_notification)
        if (email_notification.isNotEmpty())
            parameters.put("email_notification", email_notification)
        if (show_distance.isNotEmpty())
            parameters.put("show_distance", show_distance)
        if (hide_except_like.isNotEmpty())
            parameters.put("hide_except_like", hide_except_like)
        if (parameters.isEmpty())
        {
            throw Exception("must upload a parameter")
        }
        else
            parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.changeSettings(parameters)
    }

    fun resetPushBadge():Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.resetPushBadge(parameters)
    }

    fun removeChatSession(prof_id: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("prof_id", prof_id)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.removeChatSession(parameters)
    }

    /**
     * The list endpoints share this shape: from and offset as given, then app_type.
     */
    fun chattedList(from: String, offset: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("from", from)
        parameters.put("offset", offset)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.chattedList(parameters)
    }

    fun iLikeList(from: String, offset: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("from", from)
        parameters.put("offset", offset)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.iLikeList(parameters)
    }

    fun likedMeList(from: String, offset: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("from", from)
        parameters.put("offset", offset)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.likedMeList(parameters)
    }

    fun matchedList(from: String, offset: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("from", from)
        parameters.put("offset", offset)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.matchedList(parameters)
    }

    fun passedList(from: String, offset: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("from", from)
        parameters.put("offset", offset)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.passedList(parameters)
    }

    fun canChatWith(prof_id: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("prof_id", prof_id)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.canChatWith(parameters)
    }

    /**
     * The token and productId are sent as given, with no signing or device_id.
     */
    fun paymentNotify(token: String, productId: String):Call<String> {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("token", token)
        parameters.put("product_id", productId)
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.paymentNotify(parameters)
    }

    fun checkUpdate(): Call<String>
    {
        var parameters: LinkedHashMap<String, String> = LinkedHashMap()
        parameters.put("app_type", AppConstant.app_type.toString())
        return apiService.checkupdate(parameters)
    }

    /**
     * The phone number is read from the caller's map for the signature, so the caller must put it
     * before this call. The map is also mutated with app_type, device_id and t.
     */
    fun accountKitReg(paramMap: MutableMap<String, String>): Call<String> {
        paramMap.put("app_type", AppConstant.app_type.toString())
        Installation.id(App.getInstance()).let {
            paramMap.put("device_id", it)
            paramMap.put("t", getTString(it, paramMap.get("phone")))
        }
        return apiService.accountKitReg(paramMap)
    }

    /**
     * Runs first on every request made by this client.
     */
    private class DefaultInterceptor : Interceptor {

        @Throws(IOException::class)

        override fun intercept(chain: Interceptor.Chain): Response? {
            val request: Request = chain.request()
            val httpUrl: HttpUrl = request.url()
            // The flag is read from shared preferences on every request, so setting SPKEY_BLOCKED
            // takes effect on the next call without rebuilding the client. An absent key counts as
            // false.
            val blocked = AppConstant.SPNAME_CACHE.getSharedPreference().getBoolean(AppConstant.SPKEY_BLOCKED, false)
            if(blocked)
            {
                // Throwing IOException makes OkHttp fail the call: execute() throws, and an
                // enqueued Call gets onFailure.
                throw IOException("Oops! You have been blocked by system")
            }
            httpUrl.toString().let {
                // Plain string prefix match of the full request URL against the current apiUrl.
                // Only a match reaches chain.proceed.
                if (it.startsWith(ServerInstance.instance.apiUrl))
                    return chain.proceed(request)
            }
            return null
        }
    }

}
