/*
 * Runs one chat screen with a single other user. It works out who that user is from the arguments,
 * loads the stored session and message list from Realm into a RecyclerView, and sends new messages
 * through the hosting MainActivity. onCreate must run before init, because it fills userBean,
 * userId and chatSessionModel, which the top bar, the lazy adapter and the network calls all read.
 * A server check decides whether the text box or a tap-to-upgrade label is shown, and that check
 * runs again on a VIP state bus event. Scrolling to the newest message goes through one
 * main-thread handler, and it is triggered on send, on receive and when the keyboard opens.
 */
package com.alnenia.swingers.dating.threefun.business.chat

import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.annotation.UiThread
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.quavimex.android.dialog.ActionSheetDialog
import com.quavimex.android.extension.setImageUriAndDefImage
import com.quavimex.android.extension.setVisible
import com.quavimex.android.widget.WrapContentLinearLayoutManager
import com.quavimex.android.widget.adapter.wrapper.EmptyWrapper
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.dialog.KQMUIDialog
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.RestClient
import com.alnenia.swingers.dating.threefun.api.bean.UserProfileBean
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.base.kotterknife.bindView
import com.alnenia.swingers.dating.threefun.busevent.UpdateVipStateEvent
import com.alnenia.swingers.dating.threefun.business.chat.adapter.ChatAdapter
import com.alnenia.swingers.dating.threefun.business.chat.helper.ChatHelper
import com.alnenia.swingers.dating.threefun.business.profile.fragment.UserProfileFragment
import com.alnenia.swingers.dating.threefun.business.profile.widget.ReportDialog
import com.alnenia.swingers.dating.threefun.business.vip.VipFragment
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.getColorCompat
import com.alnenia.swingers.dating.threefun.extension.getGenderDefResId
import com.alnenia.swingers.dating.threefun.extension.getMeesageId
import com.alnenia.swingers.dating.threefun.extension.hideKeyboardForCurrentFocus
import com.alnenia.swingers.dating.threefun.realm.model.ChatSessionModel
import com.alnenia.swingers.dating.threefun.realm.model.MessageBean
import com.alnenia.swingers.dating.threefun.utils.CollectionUtil
import com.alnenia.swingers.dating.threefun.view.ChatEmptyView

import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.fragment_chat.*

import retrofit2.Call

class ChatFragment : KFragment() {


    companion object {


        /**
         * Argument key for a serialized UserProfileBean; when only this is given, userId falls
         * back to the profile's usr_id.
         */
        val KEY_USERPROFILE = "UserProfile"
        /**
         * Argument key for a bare user id; onCreate prefers it over the profile's usr_id.
         */
        val KEY_CHATUSERID = "ChatSessionUserId"

        /**
         * Builds the fragment from a full profile, so the top bar and a first session row can be
         * filled before any network reply.
         */
        fun newInstance(bean: UserProfileBean): ChatFragment {
            val fragment = ChatFragment()
            val bundle = Bundle()
            bundle.putSerializable(KEY_USERPROFILE, bean)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Builds the fragment from an id only; userBean stays null until refreshUserProfile
         * succeeds, so the paths that force userBean (initTopbar without a stored session,
         * showReportDialog, first send) need a stored session here.
         */
        fun newInstance(userId: String): ChatFragment {
            val fragment = ChatFragment()
            val bundle = Bundle()
            bundle.putString(KEY_CHATUSERID, userId)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Window root view, used to measure how much of the window the soft keyboard covers.
     */
    private val decorView by lazy { _mActivity.window.decorView }
    private val TAG = "ChatFragment"
    private var userBean: UserProfileBean? = null

    private var chatSessionModel: ChatSessionModel? = null

    /**
     * Read from the hosting MainActivity on every access, so the host must be a MainActivity.
     */
    private val realmInstance: Realm
        get() = (_mActivity as MainActivity).getDefaultRealmInstance()

    private val layoutSendmessage by bindView<LinearLayout>(R.id.layout_send_message)

    override fun getLayoutId(): Int {
        return R.layout.fragment_chat
    }

    private val mainActivity: MainActivity by lazy {
        activity as MainActivity
    }
    /**
     * Message query for this conversation; it is assigned only when the adapter is first built.
     */
    private var datas: RealmResults<MessageBean>? = null

    /**
     * True when the stored history is empty or CollectionUtil.notSendMessageForUser reports true
     * for it; passed to MainActivity.sendMessage on the next send and then cleared.
     */
    private var isNewSendMessage = false

    /**
     * Built on first use, and that also loads datas and sets isNewSendMessage; userId and
     * chatSessionModel must already be set by onCreate, so the first access has to come after it.
     */
    private val adapter by lazy {
        datas = ChatHelper.getMessageBean(realmInstance, userId, userDataManager.userData.usr_id)
        isNewSendMessage = CollectionUtil.isNullOrEmpty(datas) || CollectionUtil.notSendMessageForUser(datas)
        object : ChatAdapter(_mActivity, chatSessionModel, userBean, datas!!) {
        }
    }


    /**
     * Placeholder that the EmptyWrapper shows when there are no messages; onCreate fills it from
     * the session or, when there is none, from the profile.
     */
    private val emptyview by lazy {
        ChatEmptyView(_mActivity)
    }
    private var userId = ""
    private var userName = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userBean = arguments?.getSerializable(KEY_USERPROFILE) as? UserProfileBean
        // An explicit user id argument wins, then the profile's usr_id, then an empty string; with
        // an empty id no session is looked up.
        userId = arguments?.getString(KEY_CHATUSERID, userBean?.usr_id ?: "")
                ?: ""
        if (userId.isNotEmpty())
            // A session row is matched by both the other user's id and the signed-in user's id, so
            // each account keeps its own session per contact.
            chatSessionModel = realmInstance.where(ChatSessionModel::class.java)
                    .equalTo("usr_id", userId)
                    .equalTo("has_usrid", userDataManager.userData.usr_id)
                    .findFirst()
        if (chatSessionModel != null) {
            // Opening the chat marks the session read; managed Realm objects can only be changed
            // inside a transaction.
            realmInstance.executeTransaction { chatSessionModel!!.unread = 0 }
            emptyview.setChatSessionModel(chatSessionModel!!)
        } else {
            userBean?.let { emptyview.setUserProfile(it) }
        }
        // The stored session name wins over the profile name; the report dialog uses this value.
        userName = chatSessionModel?.username ?: userBean?.username ?: ""
        // Attached to the window here, before the view exists, and removed in onDestroyView.
        addOnGlobalLayoutListener()
    }


    override fun init(savedInstanceState: Bundle?) {
        // Subscribes vipstate to the UpdateVipState tag; it is unregistered in onDestroyView.
        RxBus.get().register(this)
        initTopbar()
        // isman becomes true only when the signed-in user's gender is 1 and the other user's is
        // not 1. The other user's gender is read from the profile first, then from the session,
        // where it is a string. For example, own 1 and other 2 gives true and swaps in a different
        // hint.
        var isman = false
        if (userBean != null) {
            if (userDataManager.userData.gender == 1) {
                if (userBean!!.gender == 1)
                    isman = false
                else
                    isman = true
            }
        } else if (chatSessionModel == null)
            isman = false
        else if (userDataManager.userData.gender == 1) {
            if (chatSessionModel!!.gender == "1")
                isman = false
            else
                isman = true
        }

        if (isman) {
            et_chat_content.hint = "Be nice to go a long way"
            tv_chat_content.hint = "Be nice to go a long way"
        }

        //初始化RecyclerView
        val itemAnimator = DefaultItemAnimator() //调用后 RecyclerView不会闪动和错位
        itemAnimator.supportsChangeAnimations = false
        val linearLayoutManager = WrapContentLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recycler.itemAnimator = itemAnimator
        recycler.layoutManager = linearLayoutManager
        recycler.setHasFixedSize(true)
        // The wrapper shows emptyview instead of rows when the adapter is empty; this first access
        // to adapter runs the message query.
        val emptyWrapper = EmptyWrapper(adapter)
        emptyWrapper.setEmptyView(emptyview)
        recycler.adapter = emptyWrapper
        //发送消息
        btn_send.setOnClickListener { sendMessage() }

        // Input starts hidden until the server says chatting is allowed.
        canChatWith()

        // The label stands in for the text box while chatting is not allowed, so tapping it either
        // explains why or leads to the VIP page.
        tv_chat_content.setOnClickListener {
            if (!isAdded) return@setOnClickListener
            showCantChatDialog()
        }
        //当滚动的时候，隐藏键盘
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    _mActivity.hideKeyboardForCurrentFocus()
                }
            }
        })

        // Sends on the keyboard's Send action or on a hardware Enter key; returning true consumes
        // the event so Enter adds no newline.
        et_chat_content.setOnEditorActionListener { _, actionId, event ->
            return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_SEND || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                sendMessage()
                true
            } else {
                false
            }
        }
        // Fetches the latest profile so the stored session is brought up to date in the
        // background.
        refreshUserProfile()
    }


    /**
     * 1 when the other user liked the signed-in user, as reported by canChatWith; it unlocks
     * chatting for non-VIP accounts.
     */
    private var liked_me = 0
    private var nomalPadding = 0

    private fun initTopbar() {
        topbar.addLeftBackImageButton().setOnClickListener { finish() }
        val rightiamgeview = topbar.addRightImageButton(R.mipmap.icon_report, R.id.topbar_rightimage)
        rightiamgeview.setOnClickListener { showReportDialog() }
        rightiamgeview.setColorFilter(_mActivity.getColorCompat(R.color.black), PorterDuff.Mode.SRC_ATOP)
        // The centre view is an avatar followed by the name, and tapping it opens the other user's
        // profile.
        val layout = LinearLayout(_mActivity)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER


        val imageview = SimpleDraweeView(_mActivity)
        imageview.hierarchy.setRoundingParams(RoundingParams.asCircle())

        val imageviewwidth = QMUIDisplayHelper.dp2px(_mActivity, 40)
        val layoudparanms = LinearLayout.LayoutParams(imageviewwidth, imageviewwidth)
        layoudparanms.rightMargin = QMUIDisplayHelper.dp2px(_mActivity, 7)
        imageview.layoutParams = layoudparanms
        val tvname = TextView(_mActivity)
        tvname.typeface = Typeface.DEFAULT_BOLD
        tvname.setTextSize(TypedValue.COMPLEX_UNIT_PX, QMUIDisplayHelper.sp2px(_mActivity, 17).toFloat())
        tvname.setTextColor(_mActivity.getColorCompat(R.color.color_textcolor_333333))
        // The name comes from the session when one exists; otherwise the profile must be present.
        tvname.text = if (chatSessionModel != null) chatSessionModel?.username else userBean!!.username
        layout.addView(imageview)
        layout.addView(tvname)
        topbar.setCenterView(layout)

        if (chatSessionModel != null) {
            imageview.setImageUriAndDefImage(chatSessionModel!!.photo
                    ?: "", chatSessionModel!!.gender.getGenderDefResId())
        } else if (userBean != null) {
            // The first public photo serves as the avatar; with no photos, an empty uri leaves the
            // gender default image to show.
            val avatarUri = if (userBean!!.public_photos.size > 0)
                userBean!!.public_photos[0].icon
            else
                ""
            imageview.setImageUriAndDefImage(avatarUri, userBean!!.gender.getGenderDefResId())
        }
        layout.setOnClickListener {
            if (!isAdded) return@setOnClickListener
            start(UserProfileFragment.newInstance(userId))
        }
        // Jumps without animation to the newest message after the 300 ms handler delay, once the
        // list has been laid out.
        smoothScrollToLastPosition(false)
    }

    /***************************************************************
     * 获取profile
     **************************************************************/
    private fun refreshUserProfile() {
        val call = RestClient.getInstance().userProfile(userId)
        call.enqueue(object : CustomCallBack() {
            override fun onSuccess(call: Call<String>, respone: String) {
                // The parsed profile replaces userBean even when a session exists, so later reads
                // of userBean see server data.
                userBean = JSON.parseObject(respone, UserProfileBean::class.java)
                if (userBean == null) return
                // Only a stored session is updated here. With no session, the fresh profile lives
                // in userBean alone until the first send stores it.
                realmInstance?.executeTransaction {
                    if (chatSessionModel != null) {
                        chatSessionModel!!.last_login = userBean!!.last_login
                        chatSessionModel!!.blocked_by_me = userBean!!.blocked_by_me
                        chatSessionModel!!.latitude = userBean!!.latitude
                        chatSessionModel!!.longitude = userBean!!.longitude
                        chatSessionModel!!.username = userBean!!.username
                    }
                }
            }

            override fun onError(code: Int, message: String) {}
        })
        addCallStack(call)
    }

    /***
     * 如果不是vip，点击去vip页面
     */
    @UiThread
    private fun showCantChatDialog() {
        // VIP accounts get no dialog at all. Non-VIP accounts with the suspicious active status
        // see a message, chosen by whether their photo verification is waiting, with an Upgrade
        // action. Every other non-VIP account goes straight to the VIP page.
        if (!userDataManager.isVip)
            if (userDataManager.userData.active == AppConstant.activeStatusSuspicious) {
                val resid = if (userDataManager.userData.photo_verified_status == AppConstant.verifyStatusWaitingVerify)
                    R.string.chat_wait_verification_tip
                else
                    R.string.chat_verify_verification_tip
                KQMUIDialog.KMessageDialogBuilder(_mActivity)
                        .setMessage(resid)
                        .addAction("Dismiss", null)
                        .addAction("Upgrade") { _, _ ->
                            start(VipFragment.newInstance(1))
                        }
                        .show()
            } else
                start(VipFragment.newInstance(1))
    }

    /**
     * Shows exactly one of the text box and the tap-to-upgrade label.
     */
    private fun canChat(can: Boolean) {
        tv_chat_content.setVisible(!can)
        et_chat_content.setVisible(can)
    }

    /**
     * One shared handler, so removeCallbacksAndMessages can drop a pending scroll before a new one
     * is posted.
     */
    private val uiHanlder = Handler(Looper.getMainLooper())
    /***************************************************************
     * 获取是否可以跟某个人聊天的信息
     **************************************************************/
    private fun canChatWith() {
        if (!isAdded) return
        // The loading dialog is dismissed in onFinish, and the input stays hidden if the request
        // fails.
        showLoadingDialog()
        canChat(false)
        val call = RestClient.getInstance().canChatWith(userId)
        call.enqueue(object : CustomCallBack() {
            override fun onSuccess(call: Call<String>, respone: String) {
                val jsonObject = JSON.parseObject(respone)
                val can_chat_with = jsonObject.getIntValue("can_chat_with")

                val membership = jsonObject.getString("membership")
                liked_me = jsonObject.getIntValue("liked_me")
                val intMembership = Integer.parseInt(membership)//是否是vip用户

                // Decision order: any non-zero membership enables chat. Otherwise a suspicious
                // account must be photo-verified and also have liked_me equal to 1, and any other
                // account needs only liked_me equal to 1. For example, membership 0, a normal
                // account and liked_me 1 shows the text box.
                if (intMembership != 0) {//vip用户可以聊天
                    canChat(true)
                } else if (userDataManager.userData.active == AppConstant.activeStatusSuspicious) {
                    if (userDataManager.userData.photo_verified_status != AppConstant.verifyStatusVerified) {
                        canChat(
                                false
                        )
                        return
                    }
                    canChat(1 == liked_me)
                } else {
                    canChat(1 == liked_me)
                }

            }

            override fun onError(code: Int, message: String) {
                toast(message)
            }

            override fun onFinish(call: Call<String>) {
                super.onFinish(call)
                dismissLoadingDialog()
            }

        })
        addCallStack(call)
    }

    private fun showReportDialog() {
        // Current block state, where 0 shows the Block item; it is toggled locally once the server
        // confirms.
        var block = if (chatSessionModel != null)
            chatSessionModel!!.blocked_by_me
        else
            userBean!!.blocked_by_me

        ActionSheetDialog(activity)
                .setCancelButtonTitle("Cancel")
                .addItems("Report", if (block == 0) "Block" else "Unblock")
                .setCancelableOnTouchMenuOutside(true)
                .setItemClickListener { position ->
                    val blockCallBack = object : CustomCallBack() {
                        // Only the block and unblock requests below use this callback, so position
                        // is 1 here. It flips block and writes it to the session inside a
                        // transaction, or to the profile when there is no session.
                        override fun onSuccess(call: Call<String>, respone: String) {
                            when (position) {
                                0 -> toast(R.string.reported_success_will_process_it_within_24hours)
                                1 -> {
                                    block = if (block == 1) 0 else 1
                                    if (chatSessionModel != null) {
                                        realmInstance.executeTransaction { chatSessionModel!!.blocked_by_me = block }
                                    } else if (userBean != null)
                                        userBean!!.blocked_by_me = block
                                }
                            }
                        }

                        override fun onError(code: Int, message: String) {
                            toast(message)
                        }

                    }
                    when (position) {
                        0 -> {//举报
                            val dialog = ReportDialog(activity as MainActivity)
                            val list = arrayListOf<String>()
                            list.add("Fake Profile Information/Photos")
                            list.add("Advertiser/Spam")
                            list.add("Inappropriate Messages")
                            // The report dialog takes the user's id, the display name and the
                            // fixed list of reasons.
                            dialog.setProfileUserId(userId, userName, list)
                            dialog.show()
                        }
                        1 -> {//block
                            // Blocking asks for confirmation first, while unblocking is sent at
                            // once.
                            if (block == 0) {
                                KQMUIDialog.KMessageDialogBuilder(_mActivity)
                                        .setMessage(R.string.block_user_desc)
                                        .addAction("No", null)
                                        .addAction(R.string.block_now) { _, _ ->
                                            (_mActivity as MainActivity).blockUser(userId, blockCallBack)
                                        }
                                        .show()
                            } else {
                                (_mActivity as MainActivity).unblockUser(userId, blockCallBack)
                            }
                        }
                    }
                }.showMenu()
    }


    private fun sendMessage() {
        if (!isAdded) return
        // Input that is only whitespace is ignored.
        val text = et_chat_content.text.toString().trim()
        if (text.isNotEmpty()) {
            val hasuid = userDataManager.userData.usr_id
            val msgid = hasuid.getMeesageId()
            // The timestamp is in whole seconds as a string, and the message id is derived from
            // the signed-in user's id.
            val messageBean = MessageBean(AppConstant.COMMAND_MESSAGE, userId, text, AppConstant.messageTypeText, (System.currentTimeMillis() / 1000).toString(), msgid, hasuid)
            // The session is copied field by field from userBean, which must be present on this
            // path; numeric fields are stored as strings.
            if (chatSessionModel == null) {//说明是第一次发送，要插入一条会话数据
                val model = ChatSessionModel()
                model.has_usrid = hasuid
                model.usr_id = userBean!!.usr_id
                model.last_login = userBean!!.last_login
                model.i_liked = userBean!!.i_liked
                model.has_viewed = "1"
                model.photo = if (userBean!!.public_photos.size > 0) userBean!!.public_photos[0].icon else ""
                model.state = userBean!!.state
                model.match_gender = userBean!!.match_gender.toString()
                model.city = userBean!!.city
                model.latitude = userBean!!.latitude
                model.membership = userBean!!.membership.toString()
                model.birthday = userBean!!.birthday
                model.gender = userBean!!.gender.toString()
                model.country = userBean!!.country
                model.longitude = userBean!!.longitude
                model.photo_verified_status = userBean!!.photo_verified_status.toString()
                model.liked_me = userBean!!.liked_me
                model.blocked_by_me = userBean!!.blocked_by_me
                model.settings = JSON.toJSONString(userBean!!.settings)
                model.username = userBean!!.username
                realmInstance.executeTransaction { realmInstance.insertOrUpdate(model) }
                // Read back from Realm so chatSessionModel is the managed copy that later
                // transactions can change.
                chatSessionModel = ChatHelper.getChatSessionModel(realmInstance, userId, hasuid)
            }
            // The message is stored locally before it is handed to MainActivity for sending.
            realmInstance.executeTransaction { realmInstance.insertOrUpdate(messageBean) }
            ChatHelper.refreshLastMessage(realmInstance, hasuid, userId)
            // The flag is passed and then cleared, so only the first send from this screen can
            // carry true.
            mainActivity.sendMessage(messageBean.toJsonString(), isNewSendMessage)
            if (isNewSendMessage)
                isNewSendMessage = false
            et_chat_content.setText("")
            smoothScrollToLastPosition(true)
        }
    }

    /**
     * Called for an incoming message; the message itself is not read here, and only the scroll to
     * the end happens.
     */
    fun receiveMessage(messageBean: MessageBean) {
        smoothScrollToLastPosition(true)
    }

    /**
     * Any pending scroll is dropped first, so a burst of calls within 300 ms ends in one scroll
     * that uses the latest item count. For example, 12 items scroll to position 11, and an empty
     * list does nothing.
     */
    private fun smoothScrollToLastPosition(anim: Boolean) {
        uiHanlder.removeCallbacksAndMessages(null)
        uiHanlder.postDelayed({
            if (adapter.itemCount > 0) {
                if (anim)
                    recycler?.smoothScrollToPosition(adapter.itemCount - 1)
                else
                    recycler?.scrollToPosition(adapter.itemCount - 1)
            }
        }, 300)
    }


    /**
     * Detects the soft keyboard opening by comparing the root view's height with the visible
     * window frame.
     */
    private val onGlobalLayoutListener by lazy {
        object : ViewTreeObserver.OnGlobalLayoutListener {
            private var wasOpened: Boolean = false
            private val r = Rect()
            private val visibleThreshold = Math.round(QMUIDisplayHelper.dp2px(_mActivity, 100).toFloat())

            override fun onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(r)
                // Counts as open when the hidden part exceeds 100 dp. For example, a 1920 px root
                // with a 1100 px visible frame hides 820 px, which is more than the 300 px
                // threshold at density 3.
                val isOpen = decorView.rootView.height - r.height() > visibleThreshold
                // Acts only on a change, so repeated layouts while the keyboard stays open do not
                // scroll again.
                if (isOpen == wasOpened) {
                    return
                }
                wasOpened = isOpen
                if (isOpen) {
                    smoothScrollToLastPosition(false)
                }
            }
        }
    }

    override fun onDestroyView() {
        RxBus.get().unregister(this)
        // removeGlobalOnLayoutListener is the older name of the same call, used below API 16.
        if (Build.VERSION.SDK_INT < 16) {
            decorView.viewTreeObserver.removeGlobalOnLayoutListener(onGlobalLayoutListener)
        } else {
            decorView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        }
        // Marks the session read again on leaving; any exception is swallowed so teardown still
        // continues.
        try {
            if (chatSessionModel != null) realmInstance.executeTransaction { chatSessionModel!!.unread = 0 }
        } catch (e: Exception) {
        }
        super.onDestroyView()
    }

    /**
     * The other user's id for this chat, exposed read-only.
     */
    val curChatUserId: String
        get() = userId

    private fun addOnGlobalLayoutListener(): Unit {
        decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    /**
     * Runs the chat permission check again when the VIP state changes.
     */
    @Subscribe(tags = [Tag("UpdateVipState")])
    fun vipstate(event: UpdateVipStateEvent) {
        canChatWith()
    }
}
