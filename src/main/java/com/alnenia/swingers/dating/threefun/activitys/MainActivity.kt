/*
 * init opens the default Realm and watches the current user's chat sessions, so any change
 * refreshes the chat badge. It also opens a web socket whose frames are handled on the main
 * thread: a JSON array brings new messages, and any other frame acknowledges a sent one and
 * cancels its timeout in pendingMessages. Account, people and photo methods send REST calls
 * through request or addCallStack; those that change the user write the new values into
 * userDataManager and then call update. onActivityResult lets the billing processor look first,
 * and onDestroy undoes init's registrations and closes the socket and Realm.
 */
package com.alnenia.swingers.dating.threefun.activitys

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.alibaba.fastjson.JSON
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.ServerInstance
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.RestClient
import com.alnenia.swingers.dating.threefun.base.KActivity
import com.alnenia.swingers.dating.threefun.busevent.HideMatchEvent
import com.alnenia.swingers.dating.threefun.busevent.ProspectsRefreshEvent
import com.alnenia.swingers.dating.threefun.busevent.RefreshBadgeNumEvent
import com.alnenia.swingers.dating.threefun.busevent.UpdateMineUIEvent
import com.alnenia.swingers.dating.threefun.busevent.UpdateVipStateEvent
import com.alnenia.swingers.dating.threefun.business.chat.ChatFragment
import com.alnenia.swingers.dating.threefun.business.chat.helper.ChatHelper
import com.alnenia.swingers.dating.threefun.business.home.HomeFragment
import com.alnenia.swingers.dating.threefun.business.setting.PassCodeActivity
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.checkBirthday
import com.alnenia.swingers.dating.threefun.extension.isCouple
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference
import com.alnenia.swingers.dating.threefun.manager.UpdatePhotosManager
import com.alnenia.swingers.dating.threefun.realm.model.ChatSessionModel
import com.alnenia.swingers.dating.threefun.realm.model.MessageBean
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.hwangjr.rxbus.RxBus
import com.quavimex.android.app.ForegroundCallbacks
import com.quavimex.android.bean.profile.PhotoBean
import com.quavimex.android.http.cookies.ApiCookie
import com.tbruyelle.rxpermissions2.RxPermissions
import io.realm.OrderedRealmCollection
import io.realm.Realm
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import retrofit2.Call
import java.io.File

/**
 * The home screen's host after login: loads HomeFragment, owns the chat connection, the default
 * Realm, the photo picker's manager and the billing processor, and runs the account calls its
 * fragments ask for.
 */
class MainActivity : KActivity(), BillingProcessor.IBillingHandler {

    companion object {
        /**
         * How long a sent message waits for an ack frame before armTimeout's runnable sets its
         * status to 2.
         */
        const val SEND_TIMEOUT_MILLIS = 15000L

        fun goHome(activity: Activity) {
            val intent = Intent(activity, MainActivity::class.java)
            // CLEAR_TASK with NEW_TASK empties the task before the new MainActivity starts, so
            // nothing is left beneath it, and finish() also ends the caller.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            activity.startActivity(intent)
            activity.finish()
        }
    }

    /**
     * Each of these is built on first access rather than in init; billingProcessor is also reached
     * by onActivityResult and onDestroy, which call it directly.
     */
    val rxPermissions: RxPermissions by lazy { RxPermissions(this) }
    val updatePhotosManager: UpdatePhotosManager by lazy { UpdatePhotosManager(this) }
    val billingProcessor: BillingProcessor by lazy { BillingProcessor(this, null, this) }

    /**
     * Assigned in init and closed in onDestroy; reading it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var realm: Realm
    /**
     * Live query over the current user's sessions; its change listener recomputes the chat badge
     * whenever Realm updates any of them, and only init assigns it.
     */
    var realmResults: OrderedRealmCollection<ChatSessionModel>? = null
        private set

    /**
     * Holds one level only: calling showSystemUiVisibility twice saves the flags set by the first
     * call, so backLastSystemUiVisibility restores those rather than the original flags.
     */
    private var lastSystemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    /**
     * OkHttp calls the socket listener on its own thread; posting here moves the Realm work onto
     * the main thread, where realm was opened and to which Realm instances are confined.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var webSocket: WebSocket? = null
    /**
     * Maps message_id to the timeout runnable of each message sent and not yet acknowledged; an
     * entry is removed either by its ack or by the timeout itself.
     */
    private val pendingMessages = HashMap<String, Runnable>()

    override fun init(savedInstanceState: Bundle?) {
        realm = Realm.getDefaultInstance()
        realmResults = ChatHelper.getAllChatSessionByCurrentLoginUser(realm, userDataManager.userData.usr_id)
                .apply { addChangeListener { _, _ -> refreshChatUnreadCount() } }
        // After recreation the fragment manager restores HomeFragment itself, so loading it again
        // would stack a second copy.
        if (findFragment(HomeFragment::class.java) == null) {
            loadRootFragment(R.id.main_container, HomeFragment.newInstance())
        }
        connectChat()
        // The listener asks for the passcode whenever ForegroundCallbacks calls it, and
        // askPassCode(this) covers this start.
        ForegroundCallbacks.get().listener = passCodeAsker
        askPassCode(this)
        // Runs only on a fresh start, so a rotation does not reopen the profile wizard.
        if (savedInstanceState == null) completeProfileIfNeeded()
    }

    fun getDefaultRealmInstance(): Realm = realm

    fun showSystemUiVisibility(show: Boolean) {
        lastSystemUiVisibility = window.decorView.systemUiVisibility
        window.decorView.systemUiVisibility = if (show) View.SYSTEM_UI_FLAG_VISIBLE else View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    fun backLastSystemUiVisibility() {
        window.decorView.systemUiVisibility = lastSystemUiVisibility
    }

    // ---- chat ----

    private fun connectChat() {
        // A new client is built on each connect; its cookie jar attaches ApiCookie's cookies to
        // the handshake request.
        val client = OkHttpClient.Builder().cookieJar(ApiCookie(this)).build()
        val request = Request.Builder().url(ServerInstance.instance.imUrl).build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that arrive while the activity is finishing are dropped.
                handler.post { if (!isFinishing) onChatMessage(text) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Retries after 5 s only while this socket is still the current one. onDestroy
                // sets webSocket to null and a later connectChat replaces it, so a stale failure
                // cannot start a second connection.
                handler.postDelayed({ if (!isFinishing && this@MainActivity.webSocket === webSocket) connectChat() }, 5000)
            }
        })
    }

    private fun onChatMessage(text: String) {
        // The frame type is chosen by its first non-blank character: "[" starts a list of incoming
        // messages, and anything else is parsed as one JSON object that acknowledges a sent
        // message.
        if (text.trimStart().startsWith("[")) {
            val hasUserId = userDataManager.userData.usr_id
            ChatHelper.parserMessageList(realm, hasUserId, text, object : ChatHelper.onParserMessageListListener {
                // profidmap counts new messages per sender. A sender with no stored session goes
                // to fetchNewChatSessions. An existing session gets the count added to its unread
                // total unless that chat is open in the top ChatFragment. Example: {a:2, b:1},
                // with both sessions stored and b open, adds 2 to a only.
                override fun onParserProfidList(profidmap: Map<String, Int>) {
                    val chatFragment = topFragment as? ChatFragment
                    val newSenders = HashMap<String, Int>()
                    for ((profId, count) in profidmap) {
                        val session = ChatHelper.getChatSessionModel(realm, profId, hasUserId)
                        if (session == null) {
                            newSenders[profId] = count
                        } else if (chatFragment?.curChatUserId != profId) {
                            ChatHelper.addChatSessionUnreadCount(realm, session, count)
                        }
                    }
                    if (newSenders.isNotEmpty()) fetchNewChatSessions(hasUserId, newSenders)
                }

                override fun onParserMessageList(messageidlist: List<String>) {
                    // Only an open chat screen receives live messages; ids are looked up in Realm
                    // after parsing, and ids with no row are skipped.
                    val chatFragment = topFragment as? ChatFragment ?: return
                    messageidlist.mapNotNull { id -> realm.where(MessageBean::class.java).equalTo("message_id", id).findFirst() }
                            .filter { it.prof_id == chatFragment.curChatUserId }
                            .forEach { chatFragment.receiveMessage(it) }
                }
            })
            refreshChatUnreadCount()
        } else {
            val json = JSON.parseObject(text)
            val messageId = json.getString("message_id") ?: return
            // Cancels the pending timeout and drops its entry. If nothing is pending (already
            // timed out, or never armed), the fresh empty Runnable was never posted, so
            // removeCallbacks does nothing.
            handler.removeCallbacks(pendingMessages.remove(messageId) ?: Runnable {})
            // An ack with error_code gets status 2, the same value the timeout writes; any other
            // ack gets 3.
            ChatHelper.setMessageStatus(realm, messageId, if (json.containsKey("error_code")) 2 else 3)
        }
    }

    /** A new sender has no session yet: it comes from /chatted_list, then gets its unread count and last message time. */
    private fun fetchNewChatSessions(hasUserId: String, counts: Map<String, Int>) {
        request(RestClient.instance.chattedList("0", "1000"), {
            // Stores the sessions from the response's "list" field first, so any new sender that
            // list contains has a session before its last message and unread count are set below.
            ChatHelper.parserChatSessionList(realm, hasUserId, JSON.parseObject(it).getString("list"))
            for ((profId, count) in counts) {
                ChatHelper.refreshLastMessage(realm, hasUserId, profId)
                if ((topFragment as? ChatFragment)?.curChatUserId != profId)
                    ChatHelper.addChatSessionUnreadCount(realm, ChatHelper.getChatSessionModel(realm, profId, hasUserId), count)
            }
            RxBus.get().post("RefreshUserChatList", "")
        })
    }

    fun refreshChatUnreadCount() {
        // Sums unread over all sessions, giving 0 before init; sessions with 2, 0 and 5 unread put
        // 7 on badge 2.
        val unread = realmResults?.sumBy { it.unread } ?: 0
        RxBus.get().post(RefreshBadgeNumEvent(2, unread))
    }

    /** The tab badges come up to date each time home shows again (new likes and matches, unread chats). */
    override fun onResume() {
        super.onResume()
        refreshContactUnreadCount()
        refreshChatUnreadCount()
    }

    fun refreshContactUnreadCount() {
        val badge = userDataManager.userData.badge_count
        // A missing badge_count or count is taken as 0; 3 new likes and 1 new match put 4 on badge
        // 1.
        RxBus.get().post(RefreshBadgeNumEvent(1, (badge?.new_liked_me_cnt ?: 0) + (badge?.new_match_cnt ?: 0)))
    }

    fun sendMessage(json: String, isNewSendMessage: Boolean) {
        val messageId = JSON.parseObject(json).getString("message_id")
        // The timeout is armed only when send() returns true. With no socket or a refused send,
        // nothing here marks the message failed, and sendMessageTimeout can send it again later.
        if (webSocket?.send(json) == true) armTimeout(messageId)
        // A new session's row gets its last message and time on the chat list's refresh
        if (isNewSendMessage) RxBus.get().post("RefreshUserChatList", "")
    }

    /**
     * Called while a sent message shows as sending: a message not in flight (a retry) is sent
     * again, and without an ack in time it is marked failed.
     */
    fun sendMessageTimeout(messageId: String) {
        // A message already waiting on an ack is not sent twice.
        if (pendingMessages.containsKey(messageId)) return
        val message = realm.where(MessageBean::class.java).equalTo("message_id", messageId).findFirst() ?: return
        // The timeout is armed even when there is no socket or send() refuses, so the message is
        // marked failed 15 s later.
        webSocket?.send(message.toJsonString())
        armTimeout(messageId)
    }

    private fun armTimeout(messageId: String) {
        // Removes its own entry, then marks the message failed with status 2.
        val timeout = Runnable {
            pendingMessages.remove(messageId)
            ChatHelper.setMessageStatus(realm, messageId, 2)
        }
        pendingMessages[messageId] = timeout
        handler.postDelayed(timeout, SEND_TIMEOUT_MILLIS)
    }

    // ---- account ----

    /** Opens the profile wizard when the stored user lacks what its pages ask for. */
    private fun completeProfileIfNeeded() {
        val user = userDataManager.userData
        // A couple also needs a partner name: isCouple with an empty partner_username makes this
        // false and opens the wizard even when every other field is set.
        val userInfoFilled = !user.username.isNullOrEmpty() &&
                user.birthday.checkBirthday() &&
                !(isCouple(user.gender) && user.partner_username.isNullOrEmpty())
        // A gender or match_gender of 0 counts as unset.
        if (user.match_gender == 0 || user.gender == 0 || !userInfoFilled || user.about_me.isNullOrEmpty()) {
            CompleteProfileActivity.intentTo(this)
        }
    }

    private fun onCompleteProfileResult(requestCode: Int, resultCode: Int) {
        // Only a successful return from the wizard asks the profile page to redraw.
        if (requestCode == CompleteProfileActivity.COMPLETE_PROFILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            RxBus.get().post(UpdateMineUIEvent())
        }
    }

    /**
     * Registers the call with addCallStack before enqueuing it. By default, success does nothing
     * and failure shows the error message as a toast.
     */
    private fun request(call: Call<String>, onSuccess: (String) -> Unit = {}, onFailure: (Int, String) -> Unit = { _, message -> toast(message) }) {
        addCallStack(call)
        call.enqueue(object : CustomCallBack() {
            override fun onSuccess(call: Call<String>, respone: String) = onSuccess(respone)
            override fun onError(code: Int, message: String) = onFailure(code, message)
        })
    }

    fun modifyUserProfile(username: String = "", genderVaule: Int = 0, match_gender: Int = 0, about_me: String = "",
                          loadingDialogHandle: (() -> Unit)? = null, successHandle: (() -> Unit)? = null) {
        // userUpdate refuses a call with nothing to send (an emptied about me): nothing changes then
        val call = try {
            RestClient.instance.userUpdate(username = username, gender = genderVaule, match_gender = match_gender, about_me = about_me)
        } catch (e: Exception) {
            return
        }
        // The dialog is shown only after the call has been built, so the early return above leaves
        // nothing to dismiss.
        showLoadingDialog()
        request(call, {
            // Empty strings and zeros mean unchanged: modifyUserProfile(about_me = "hi") changes
            // only about_me in the stored user.
            userDataManager.userData.apply {
                if (username.isNotEmpty()) this.username = username
                if (genderVaule != 0) gender = genderVaule
                if (match_gender != 0) this.match_gender = match_gender
                if (about_me.isNotEmpty()) this.about_me = about_me
            }
            userDataManager.update()
            dismissLoadingDialog()
            // loadingDialogHandle runs on both success and failure, and successHandle only on
            // success.
            loadingDialogHandle?.invoke()
            successHandle?.invoke()
        }, { _, message ->
            dismissLoadingDialog()
            loadingDialogHandle?.invoke()
            toast(message)
        })
    }

    fun updateEmail(email: String) {
        request(RestClient.instance.updateEmail(email), {
            // Here and in changePassword, the stored copy changes only after the server accepts
            // the change.
            userDataManager.userData.email = email
            userDataManager.update()
        })
    }

    fun changePassword(oldPassword: String, newPassword: String) {
        request(RestClient.instance.changePassword(newPassword, oldPassword), {
            userDataManager.userData.password = newPassword
            userDataManager.update()
        })
    }

    fun disable(reason: String, type: Int) {
        // For both disable and delete, success signs out locally; failure keeps the stored user
        // and shows the error toast.
        request(RestClient.instance.disable(reason, type), { logout() })
    }

    fun delete(reason: String, type: Int) {
        request(RestClient.instance.delete(reason, type), { logout() })
    }

    private fun logout() {
        userDataManager.logout()
        SplashActivity.logoutAccount(this)
    }

    fun changeSetting(hide_from_all: String? = null, show_online_status: String? = null, liked_me_notification: String? = null,
                      message_notification: String? = null, email_notification: String? = null, show_distance: String? = null,
                      hide_except_like: String? = null) {
        // Null arguments are sent as empty strings, and only the non-null ones are written back
        // below.
        request(RestClient.instance.changeSettings(hide_from_all ?: "", show_online_status ?: "", liked_me_notification ?: "",
                message_notification ?: "", email_notification ?: "", show_distance ?: "", hide_except_like ?: ""), {
            // Values must be numeric strings, since toInt throws otherwise. With settings null,
            // nothing local changes, but update still runs.
            userDataManager.userData.settings?.apply {
                hide_from_all?.let { this.hide_from_all = it.toInt() }
                show_online_status?.let { this.show_online_status = it.toInt() }
                liked_me_notification?.let { this.liked_me_notification = it.toInt() }
                message_notification?.let { this.message_notification = it.toInt() }
                email_notification?.let { this.email_notification = it.toInt() }
                show_distance?.let { this.show_distance = it.toInt() }
                hide_except_like?.let { this.hide_except_like = it.toInt() }
            }
            userDataManager.update()
            // HideMatchEvent is posted only when hide_from_all was passed: true for "1" and false
            // for any other value.
            if (hide_from_all != null) RxBus.get().post(HideMatchEvent(hide_from_all == "1"))
        })
    }

    // ---- people ----

    fun likeUser(usrId: String, username: String, onDone: ((matched: Boolean) -> Unit)? = null) {
        request(RestClient.instance.likeUser(usrId), {
            // A missing matched field reads as 0, so it counts as no match.
            val matched = JSON.parseObject(it).getIntValue("matched") == 1
            // A new match shows on the prospects' Matches tab (position 2)
            if (matched) RxBus.get().post("ProspectsRefresh", ProspectsRefreshEvent(2))
            onDone?.invoke(matched)
        })
    }

    fun dislikeUser(usrId: String, onDone: (() -> Unit)? = null) {
        request(RestClient.instance.dislikeUser(usrId), { onDone?.invoke() })
    }

    fun blockUser(usrId: String, cb: CustomCallBack) {
        // These three take the caller's callback directly and skip request's defaults, but still
        // register the call with addCallStack.
        RestClient.instance.blockUser(usrId).apply { addCallStack(this) }.enqueue(cb)
    }

    fun unblockUser(usrId: String, cb: CustomCallBack) {
        RestClient.instance.unblockUser(usrId).apply { addCallStack(this) }.enqueue(cb)
    }

    fun reportUser(usrId: String, reason: String, reasonId: String, cb: CustomCallBack) {
        RestClient.instance.reportAbuse(usrId, reason, reasonId).apply { addCallStack(this) }.enqueue(cb)
    }

    // ---- photos ----

    fun updateAvatar(path: String, onDone: (List<PhotoBean>) -> Unit) {
        uploadPhoto(RestClient.instance.uploadPhoto(File(path)), "public_photos", onDone)
    }

    fun uploadPrivatePhotos(path: String, onDone: (List<PhotoBean>) -> Unit) {
        uploadPhoto(RestClient.instance.uploadPrivatePhoto(File(path)), "private_photos", onDone)
    }

    /**
     * key names both the response field holding the updated list and the stored list it replaces:
     * updateAvatar uses public_photos and uploadPrivatePhotos uses private_photos.
     */
    private fun uploadPhoto(call: Call<String>, key: String, onDone: (List<PhotoBean>) -> Unit) {
        showLoadingDialog()
        request(call, {
            dismissLoadingDialog()
            // The whole list from the response replaces the stored one, not just the new photo.
            val photos = JSON.parseArray(JSON.parseObject(it).getString(key), PhotoBean::class.java)
            if (key == "public_photos") userDataManager.userData.public_photos = photos
            else userDataManager.userData.private_photos = photos
            userDataManager.update()
            onDone(photos)
        }, { _, message ->
            dismissLoadingDialog()
            toast(message)
        })
    }

    // ---- billing ----

    fun verifyOrder(details: TransactionDetails, flag: Boolean) {
        // Sent without addCallStack. A nonzero membership in the reply means VIP for
        // UpdateVipStateEvent; flag decides whether a failure is shown, and onProductPurchased
        // passes true.
        RestClient.instance.paymentNotify(details.purchaseToken, details.productId)
                .enqueue(object : CustomCallBack() {
                    override fun onSuccess(call: Call<String>, respone: String) {
                        val membership = JSON.parseObject(respone).getIntValue("membership")
                        userDataManager.userData.membership = membership
                        userDataManager.update()
                        RxBus.get().post("UpdateVipState", UpdateVipStateEvent(membership != 0))
                    }

                    override fun onError(code: Int, message: String) {
                        if (flag) runOnUiThread { toast(message) }
                    }
                })
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // Purchases reported without details are not verified.
        details?.let { verifyOrder(it, true) }
    }

    override fun onPurchaseHistoryRestored() {}

    override fun onBillingError(errorCode: Int, error: Throwable?) {}

    override fun onBillingInitialized() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The billing processor sees the result first; only results it does not handle reach
        // super, the photo manager and the profile wizard check.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
            updatePhotosManager.onActivityResult(requestCode, resultCode, data)
            onCompleteProfileResult(requestCode, resultCode)
        }
    }

    // ---- passcode lock ----

    private val passCodeAsker = ForegroundCallbacks.Listener { askPassCode(it) }

    /** With a passcode stored, asks for it over the given activity. */
    private fun askPassCode(activity: Activity) {
        // An empty or absent passcode means no lock, so there is no prompt.
        val passcode = AppConstant.SPNAME_CACHE.getSharedPreference().getString(AppConstant.SPKEY_PASSCODE, "")
        if (!passcode.isNullOrEmpty()) PassCodeActivity.intentToVerificationPassword(activity)
    }

    override fun onDestroy() {
        // Clears the listener only if it is still this activity's own, leaving a newer activity's
        // listener in place.
        ForegroundCallbacks.get().apply { if (listener === passCodeAsker) listener = null }
        // Code 1000 is a normal closure; setting the field to null makes a queued reconnect from
        // onFailure see a stale socket and skip.
        webSocket?.close(1000, null)
        webSocket = null
        // Drops pending timeouts and reconnects before realm closes, so no queued runnable touches
        // a closed Realm.
        handler.removeCallbacksAndMessages(null)
        billingProcessor.release()
        realm.close()
        super.onDestroy()
    }
}
