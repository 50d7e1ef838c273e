/*
 * Binds a sent chat message into item_chat_send_msg and reflects its send status. Each bind first
 * hides the progress spinner and failure icon, then the status picks what to show: 1 the spinner,
 * 2 and 4 the failure icon, 3 neither. A status-2 message can be retried from its icon, which
 * writes status 1 through Realm so the next bind takes the spinner path.
 */
package com.alnenia.swingers.dating.threefun.business.chat.adapter

import android.view.View
import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.android.app.UserDataManager
import com.quavimex.android.extension.setImageUriAndDefImage
import com.quavimex.android.widget.adapter.base.ItemViewDelegate
import com.quavimex.android.widget.adapter.base.ViewHolder
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.extension.getGenderDefResId
import com.alnenia.swingers.dating.threefun.realm.model.MessageBean
import com.alnenia.swingers.dating.threefun.utils.CollectionUtil

abstract class MsgSendItemDelagate :ItemViewDelegate<MessageBean> {
    override fun getItemViewLayoutId(): Int {
        return R.layout.item_chat_send_msg
    }

    override fun isForViewType(item: MessageBean, position: Int): Boolean {
        return !item.isComMeg
    }

    abstract fun getTimeString(position: Int): String?


    override fun convert(holder: ViewHolder, chatMessage: MessageBean, position: Int) {

        val timeStr = getTimeString(position)
        if (timeStr != null) {
            holder?.setVisible(R.id.tv_chattime, true)
            holder?.setText(R.id.tv_chattime, timeStr)
        } else {
            holder?.setVisible(R.id.tv_chattime, false)
        }

        holder?.setText(R.id.tv_message, chatMessage.message)
        // Both views are reset first because holders are recycled; statuses outside 1 to 4
        // therefore show neither.
        holder?.setVisible(R.id.progress_sending, false)
        holder?.setVisible(R.id.iv_send_fail, false)
        val status = chatMessage.messagestatus
        when (status) {
            1 -> {
                sendingChat(holder, chatMessage = chatMessage)
            }

            2, 4 -> {
                failChat(holder, messageBean = chatMessage, status = status)
            }
            3 -> {
                successChat(holder)
            }

        }
        // The avatar is the current user's first public photo from UserDataManager; getUserData
        // must not return null here, as the !! throws.
        val userData = UserDataManager.getInstance().getUserData()
        var icon = ""
        if (!CollectionUtil.isNullOrEmpty(userData!!.public_photos)) {
            icon = userData.public_photos.get(0).icon
        }
        val sdv = holder.getView<SimpleDraweeView>(R.id.sdv_avatar)
        sdv.setImageUriAndDefImage(icon, userData.gender.getGenderDefResId())

    }

    /**
     * Runs on every bind of a status-1 message and calls MainActivity.sendMessageTimeout with its
     * message_id; the holder's context must be a MainActivity or the cast throws.
     */
    private fun sendingChat(holder: ViewHolder?, chatMessage: MessageBean) {
        holder?.setVisible(R.id.iv_send_fail, false)
        holder?.setVisible(R.id.progress_sending, true)
        (holder?.convertView?.context as MainActivity).sendMessageTimeout(chatMessage.message_id)
    }

    private fun failChat(holder: ViewHolder?, messageBean: MessageBean, status: Int) {
        holder?.setVisible(R.id.iv_send_fail, true)
        holder?.getView<View>(R.id.iv_send_fail)?.setOnClickListener {
            // Only status 2 is resent on click
            if (status == 2) {
                sendFailMessage(messageBean,((holder?.convertView?.context) as MainActivity))
            }
        }
        holder?.setVisible(R.id.progress_sending, false)
    }

    private fun successChat(holder: ViewHolder?) {
        holder?.setVisible(R.id.iv_send_fail, false)
        holder?.setVisible(R.id.progress_sending, false)
    }

    /**
     * Realm requires changes to a managed object inside a write transaction; status 1 then routes
     * the next bind through sendingChat.
     */
    fun sendFailMessage(messageBean: MessageBean, mainActivity: MainActivity) {
        mainActivity.getDefaultRealmInstance().executeTransaction {
            messageBean.messagestatus = 1
        }
    }


}
