/*
 * Pager adapter that shows one page per photo of a user, public photos first and private photos
 * after. A photo with an empty desc is shown as an image. A photo with a desc is shown as a card
 * with the private photo count and that desc text. setDatas replaces the whole list, and every
 * page is rebuilt afterwards. Page clicks are forwarded to an optional listener together with the
 * page position.
 */
package com.alnenia.swingers.dating.threefun.business.match.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.android.bean.profile.PhotoBean
import com.quavimex.android.extension.setImageUriAndDefImage
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.api.bean.UserProfileBean
import com.alnenia.swingers.dating.threefun.base.SimpleOnItemClickListener

/**
 * 滑动匹配
 */
class MatcherUserAdapter : PagerAdapter {
    private var simpleOnItemClickListener: SimpleOnItemClickListener? = null

    var context: Context
    private val layoutinflater: LayoutInflater
    private var photos: MutableList<PhotoBean> = ArrayList()
    /**
     * Size of the private list alone, used for the card title whatever the desc values are.
     */
    private var privatePhotoNumber = 0

    val user: UserProfileBean?

    constructor(context: Context, user: UserProfileBean? = null) : super() {
        this.user = user;
        this.context = context
        this.photos = ArrayList<PhotoBean>()
        layoutinflater = LayoutInflater.from(this.context)
        // public photos first, then private ones
        this.user?.run {
            photos.addAll(public_photos)
            photos.addAll(private_photos)
            privatePhotoNumber = private_photos.size
        }
    }


    /**
     * publicPhotos is treated as public and privatePhotos as private, in the same order the constructor uses.
     * All previous photos are replaced.
     */
    fun setDatas(publicPhotos: List<PhotoBean>, privatePhotos: List<PhotoBean>) {
        photos.clear()
        photos.addAll(publicPhotos)
        photos.addAll(privatePhotos)
        privatePhotoNumber = privatePhotos.size
        // The pager then asks getCount and getItemPosition again.
        notifyDataSetChanged()
    }


    /**
     * 设置Item点击监听
     *
     * @param simpleOnItemClickListener
     */
    fun setOnItemClickLitener(simpleOnItemClickListener: SimpleOnItemClickListener) {
        this.simpleOnItemClickListener = simpleOnItemClickListener
    }

    override fun instantiateItem(container: ViewGroup, position: Int): View {
        val photoBean = photos.get(position)
        val view: View
        // The layout is chosen by desc, not by whether the photo came from the private list.
        if (photoBean.desc.isNullOrEmpty()) {
            view = layoutinflater.inflate(R.layout.item_matches_user_profile, null, false) as SimpleDraweeView
            (view as SimpleDraweeView).setImageUriAndDefImage(photoBean.photo, R.color.color_eeeeee)
        } else {
            view = layoutinflater.inflate(R.layout.item_matches_private_photos, null, false)
            val title = view.findViewById<TextView>(R.id.tv_title)
            val message = view.findViewById<TextView>(R.id.tv_message)
            // Example: 1 gives "1 private photo", 3 gives "3 private photos".
            title.text = "$privatePhotoNumber private photo" + if (privatePhotoNumber > 1) "s" else ""
            message.text = photoBean.desc;
        }

        container.addView(view)
        view.setOnClickListener { v ->
            if (this.simpleOnItemClickListener != null) {
                // The position captured when the page was built is passed, with null for the view
                // holder.
                this.simpleOnItemClickListener!!.onItemClick(v, null, position)
            }
        }
        return view
    }


    // Pages built before setDatas are rebuilt with the new photos.
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    override fun getCount(): Int {
        return photos.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Works because instantiateItem returns the page view itself as its key object.
        return view === `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Relies on the key being the page view that instantiateItem added.
        container.removeView(`object` as View)
    }
}
