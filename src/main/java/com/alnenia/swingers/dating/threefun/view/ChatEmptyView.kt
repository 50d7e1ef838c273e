/*
 * Shows a white, centered placeholder for a chat with no messages, filled with the other person's
 * photo. The layout is inflated once at construction. Either setUserProfile or setChatSessionModel
 * then stretches it to fill the parent and loads the photo, with a default image chosen by gender.
 */
package com.alnenia.swingers.dating.threefun.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.android.extension.setImageUriAndDefImage
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.api.bean.UserProfileBean
import com.alnenia.swingers.dating.threefun.extension.getGenderDefResId
import com.alnenia.swingers.dating.threefun.realm.model.ChatSessionModel
import com.alnenia.swingers.dating.threefun.utils.CollectionUtil

class ChatEmptyView : LinearLayout {
    private var mContentView: View? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    fun init(context: Context) {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.color.white)
        gravity = Gravity.CENTER
        // When a root is given, inflate attaches the layout and returns that root, so mContentView
        // is this ChatEmptyView rather than the inflated child, and the layoutParams set later
        // apply to this view.
        mContentView = inflate(context, R.layout.layout_emptyview_chat, this@ChatEmptyView)
    }


    fun setUserProfile(userBean: UserProfileBean) {
        mContentView?.let {
            it.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            val photo = it.findViewById<SimpleDraweeView>(R.id.photo)
            // Only the first public photo is used. A null or empty list passes an empty string as
            // the URI, so only the gender default applies.
            val photoURL = if (CollectionUtil.isNullOrEmpty(userBean.public_photos)) "" else userBean.public_photos[0].icon
            photo.setImageUriAndDefImage(photoURL, userBean.gender.getGenderDefResId())
        }


    }

    fun setChatSessionModel(chat: ChatSessionModel) {
        mContentView?.let {
            it.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            val photo = it.findViewById<SimpleDraweeView>(R.id.photo)
            photo.setImageUriAndDefImage(
                chat.photo ?: "",
                chat.gender.getGenderDefResId()
            )
        }


    }
}
