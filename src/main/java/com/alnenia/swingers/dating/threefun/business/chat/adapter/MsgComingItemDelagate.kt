/*
 * Binds a received chat message into item_chat_from_msg: it shows or hides the time header from
 * getTimeString, sets the text and loads the sender's avatar. The avatar comes from the chat
 * session when one was given, else from the user profile.
 */
package com.alnenia.swingers.dating.threefun.business.chat.adapter

import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.android.extension.setImageUriAndDefImage
import com.quavimex.android.widget.adapter.base.ItemViewDelegate
import com.quavimex.android.widget.adapter.base.ViewHolder
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.api.bean.UserProfileBean
import com.alnenia.swingers.dating.threefun.extension.getGenderDefResId
import com.alnenia.swingers.dating.threefun.realm.model.ChatSessionModel
import com.alnenia.swingers.dating.threefun.realm.model.MessageBean

abstract class MsgComingItemDelagate( val chatSessionModel: ChatSessionModel?,val userProfileBean: UserProfileBean?):ItemViewDelegate<MessageBean> {
    override fun getItemViewLayoutId(): Int {
        return R.layout.item_chat_from_msg
    }

    /**
     * Received messages are those with isComMeg true; the sent delegate takes the rest, so each
     * message matches exactly one delegate.
     */
    override fun isForViewType(item: MessageBean, position: Int): Boolean {
        return item.isComMeg
    }

    abstract fun getTimeString(position:Int): String?

    override fun convert(holder: ViewHolder, chatMessage: MessageBean, position: Int) {
        // The header is hidden explicitly on null because recycled holders may still show it from
        // an earlier binding.
        val timeStr = getTimeString(position)
        if (timeStr != null) {
            holder?.setVisible(R.id.tv_chattime, true)
            holder?.setText(R.id.tv_chattime, timeStr)
        } else {
            holder?.setVisible(R.id.tv_chattime, false)
        }
        holder?.setText(R.id.tv_message, chatMessage.message)

        // A missing session photo becomes an empty string, and the default image depends on the
        // session's gender.
        if(null != chatSessionModel){
            chatSessionModel?.let { session ->
                val icon = session.photo?:""
                val sdv = holder?.getView<SimpleDraweeView>(R.id.sdv_avatar)
                sdv?.let {
                    sdv.setImageUriAndDefImage(icon, session.gender.getGenderDefResId())
                    sdv.setOnClickListener {
                    }
                }
            }
        }else  if(null != userProfileBean) {
            userProfileBean?.let {
                var icon = ""
                // Only the first public photo is used; with no photos an empty icon is passed
                // along with the gender default.
                if (it.public_photos.size > 0) {
                    icon = it.public_photos[0].icon
                }
                val sdv = holder?.getView<SimpleDraweeView>(R.id.sdv_avatar)
                sdv?.let {
                    sdv.setImageUriAndDefImage(icon, userProfileBean!!.gender.getGenderDefResId())
                    sdv.setOnClickListener {
                    }
                }
            }
        }

    }
}
