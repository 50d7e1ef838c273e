/*
 * Shows the user's chat sessions in a swipe-menu list. Each row has an avatar, an unread badge,
 * the last message and a short time label. init sets up the refresh layout and the recycler, then
 * wraps the lazily built adapter in an EmptyWrapper. It starts the first load and registers with
 * RxBus, so a "RefreshUserChatList" event reloads the list; onDestroyView unregisters. Tapping a
 * row opens the chat, tapping the avatar opens the profile, and the swipe menu deletes the session
 * on the server and in Realm. All navigation goes through the parent fragment.
 */
package com.alnenia.swingers.dating.threefun.business.home.childfragment

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout

import com.alibaba.fastjson.JSON
import com.facebook.drawee.view.SimpleDraweeView
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.quavimex.android.extension.setImageUriAndDefImage
import com.quavimex.android.swipemenu.SwipeMenuRecyclerView
import com.quavimex.android.widget.BadgeTextView
import com.quavimex.android.widget.WrapContentLinearLayoutManager
import com.quavimex.android.widget.adapter.base.ViewHolder
import com.quavimex.android.widget.adapter.wrapper.EmptyWrapper
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.RestClient
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.base.SimpleOnItemClickListener
import com.alnenia.swingers.dating.threefun.business.chat.ChatFragment
import com.alnenia.swingers.dating.threefun.business.chat.helper.ChatHelper
import com.alnenia.swingers.dating.threefun.business.home.HomeFragment
import com.alnenia.swingers.dating.threefun.business.home.adapter.ChatSessionAdapter
import com.alnenia.swingers.dating.threefun.business.profile.fragment.UserProfileFragment
import com.alnenia.swingers.dating.threefun.extension.getColorCompat
import com.alnenia.swingers.dating.threefun.extension.getDimensionPixelSize
import com.alnenia.swingers.dating.threefun.extension.getGenderDefResId
import com.alnenia.swingers.dating.threefun.extension.getTimestamp
import com.alnenia.swingers.dating.threefun.realm.model.ChatSessionModel
import com.alnenia.swingers.dating.threefun.utils.CollectionUtil
import com.alnenia.swingers.dating.threefun.view.EmptyView
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration

import me.yokeyword.fragmentation.ISupportFragment
import me.yokeyword.fragmentation.SupportFragment

import java.text.DecimalFormat
import java.util.Calendar
import java.util.Date

import retrofit2.Call

class ChatHistoryFragment : KFragment() {

    /**
     * Created on first use. EmptyWrapper shows it whenever the adapter has no rows, and the
     * callbacks below change its message.
     */
    private val emptyview: EmptyView by lazy { EmptyView(_mActivity) }

    /**
     * Indexed by Calendar.MONTH, which counts from zero, so January is index 0.
     */
    private val months = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    /**
     * Built on first access, which happens in init. It reads realmResults from the host activity,
     * so the fragment must already be attached to a MainActivity or the casts throw.
     */
    private val sessionsAdapter: ChatSessionAdapter by lazy {
        val mainActivity = _mActivity as MainActivity
        val hostActivity = activity as MainActivity
        val adapter = object : ChatSessionAdapter(mainActivity, R.layout.item_chat_session, R.layout.swipmenu_item_delete, hostActivity.realmResults) {
            override fun swipeConvert(holder: ViewHolder?, session: ChatSessionModel, position: Int) {

                // The avatar falls back to a gender-based default image when photo is null.
                // Tapping it opens that user's profile instead of the chat.
                holder?.getView<SimpleDraweeView>(R.id.sdv_header)?.let {
                    it.setImageUriAndDefImage(session.photo ?: "", session.gender.getGenderDefResId())
                    it.setOnClickListener {
                        start(UserProfileFragment.newInstance(session.usr_id))
                    }
                }

                holder?.setText(R.id.tv_username, session.username)
                holder?.getView<BadgeTextView>(R.id.badgeview)?.setBadgeCount(session.unread, true)
                // Looks up the messages stored for this session's user. When the list is null or
                // empty, both labels are cleared, so recycled rows never keep an old preview.
                val messages = messages[session.usr_id]
                if (!CollectionUtil.isNullOrEmpty(messages)) {
                    // The last element of the list supplies both the preview text and the time
                    // shown.
                    val endIndex = messages!!.size - 1
                    holder?.setText(R.id.tv_message, messages[endIndex]!!.message)
                    // ts is treated as seconds; calShowTime multiplies it by 1000 to get
                    // milliseconds.
                    val showTime = messages[endIndex]!!.ts.toLong()
                    holder?.setText(R.id.tv_time, calShowTime(showTime))
                } else {
                    holder?.setText(R.id.tv_message, "")
                    holder?.setText(R.id.tv_time, "")
                }

            }

            // Picks the format by comparing the message date with today. A message from today
            // shows "HH:mm". One from earlier this year shows the month and a two-digit day, e.g.
            // day 7 of March gives "Mar 07". An older one also gets the year appended.
            private fun calShowTime(curtime: Long): String {
                val date = Date(curtime * 1000)
                val calendar = Calendar.getInstance()
                calendar.time = date
                val year = calendar[Calendar.YEAR]
                val month = calendar[Calendar.MONTH]
                val day = calendar[Calendar.DAY_OF_MONTH]

                // Reuses the same Calendar for the current moment, so both dates are read in the
                // default time zone.
                calendar.time = Date()
                val curYear = calendar[Calendar.YEAR]
                val curMonth = calendar[Calendar.MONTH]
                val curDay = calendar[Calendar.DAY_OF_MONTH]
                if (year == curYear && month == curMonth && day == curDay) {
                    return date.getTimestamp("HH:mm")
                } else if (year == curYear) {
                    return "${months[month]} ${DecimalFormat("00").format(day)}"
                } else {
                    return "${months[month]} ${DecimalFormat("00").format(day)} $year"
                }
            }

        }
        adapter.setOnItemClickListener(object : SimpleOnItemClickListener() {
            override fun onItemClick(holder: RecyclerView.ViewHolder?, position: Int) {
                try {
                    // Opens the chat with this session's usr_id as a string. Any exception,
                    // including a null item from the !! cast, is printed instead of being thrown.
                    start(ChatFragment.newInstance(adapter.getItem(position)!!.usr_id.toString()))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        adapter.setOnMenuItemClickListener(object : ChatSessionAdapter.OnMenuItemClickListener {
            override fun onMenuItemClick(position: Int, view: View, index: Int): Boolean {
                // The server removal is not awaited. The Realm record is deleted right away,
                // whether or not the server call later fails.
                val chatSessionModel = adapter.getItem(position)!!
                removeChatSession(chatSessionModel.usr_id)
                getRealmInstance().executeTransaction { chatSessionModel.deleteFromRealm() }
                if (adapter.itemCount == 0) { //如果删除后没有了就显示暂无会话
                    setEmptyMessage()
                }
                return false
            }
        })
        return@lazy adapter
    }

    override fun getLayoutId() = R.layout.fragment_chat_history

    override fun init(savedInstanceState: Bundle?) {
        initTitleTopbar(R.string.chat)

        // Pull-to-refresh goes through the same onRefresh as the RxBus event; the empty string is
        // just a placeholder argument.
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeBackLayout)
                .setOnRefreshListener { onRefresh("") }

        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeBackLayout)
                .setColorSchemeColors(_mActivity.getColorCompat(R.color.color_main))

        with(view!!.findViewById<SwipeMenuRecyclerView>(R.id.recycler_chats)) {
            layoutManager = WrapContentLinearLayoutManager(activity, LinearLayout.VERTICAL, false)
            addItemDecoration(HorizontalDividerItemDecoration.Builder(activity)
                    .color(_mActivity.getColorCompat(R.color.color_divider_bbbbbb))
                    .size(_mActivity.getDimensionPixelSize(R.dimen.divider_height))
                    .showLastDivider()
                    .build()
            )
        }

        // Rows come from sessionsAdapter; the wrapper only swaps in emptyview when there are none.
        val emptyWrapper = EmptyWrapper<Any>(sessionsAdapter)
        emptyWrapper.setEmptyView(emptyview)
        view!!.findViewById<SwipeMenuRecyclerView>(R.id.recycler_chats)
                .adapter = emptyWrapper
        onRefresh("")

        // Registered after the views exist, and unregistered in onDestroyView, so bus events never
        // reach a fragment whose view is gone.
        RxBus.get().register(this)
    }

    override fun onDestroyView() {
        RxBus.get().unregister(this)
        super.onDestroyView()
    }

    /**
     * The event payload is ignored; every call fetches the whole chatted list again.
     */
    @Subscribe(tags = [Tag("RefreshUserChatList")])
    fun onRefresh(event: String) {
        requestCallAndAddStack(RestClient.getInstance().chattedList("0", "1000"), object : CustomCallBack() {
            override fun onSuccess(call: Call<String>, respone: String) {
                val jsonObject = JSON.parseObject(respone)
                // ChatHelper parses the response's "list" field for the current user, using this
                // activity's Realm.
                val data = ChatHelper.parserChatSessionList(getRealmInstance(), userDataManager.userData.usr_id, jsonObject.getString("list"))
                // Only a non-null empty result shows the empty message. A null result falls into
                // the else branch and is passed to updateData.
                if (data != null && data.isEmpty()) {
                    setEmptyMessage()
                } else {
                    emptyview?.visibility = View.GONE
                    sessionsAdapter.updateData(data)
                }
            }

            override fun onError(code: Int, message: String) {
                // Shows a network error with a retry action. The retry shows the loading state and
                // repeats the request.
                emptyview?.setEmptyMessage(R.string.network_error, R.string.try_again) {
                    emptyview.showLoadding()
                    onRefresh("")
                }
            }

            override fun onFinish(call: Call<String>) {
                // Clears the refresh spinner once the request has finished, whichever way it
                // ended.
                super.onFinish(call)
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipeBackLayout)
                        ?.isRefreshing = false
            }
        })
    }

    fun setEmptyMessage() {
        // The action switches to tab 0 only when the parent is a HomeFragment; under any other
        // parent it does nothing.
        emptyview?.setEmptyMessage(R.string.no_message_description, R.string.browse_matches) {
            (parentFragment as? HomeFragment)?.selectTab(0)
        }
    }

    private fun removeChatSession(prof_id: String) {
        // On success nothing happens; on error the server's message is shown as a toast.
        requestCallAndAddStack(RestClient.getInstance().removeChatSession(prof_id), object : CustomCallBack() {
            override fun onSuccess(call: Call<String>, respone: String) {
            }

            override fun onError(code: Int, message: String) {
                toast(message)
            }
        })
    }

    /**
     * New screens are pushed onto the parent's stack, not this child's. The cast throws if the
     * parent is not a SupportFragment.
     */
    override fun start(toFragment: ISupportFragment?) {
        (parentFragment as SupportFragment).start(toFragment)
    }

    /**
     * Uses the Realm instance that MainActivity owns. The session delete and the session parser
     * both go through it.
     */
    private fun getRealmInstance() = (_mActivity as MainActivity).getDefaultRealmInstance()
}
