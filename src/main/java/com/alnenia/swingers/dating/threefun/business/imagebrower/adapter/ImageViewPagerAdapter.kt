/*
 * Shows a user's photos as ViewPager pages, with public photos first and private ones after, in a
 * list filled once at construction. Each page is built for its position: a photo with no
 * description gets a zoomable image, and one with a description gets a private-photos card. Taps
 * and zoom changes go to an optional listener that can be set at any time. Returning POSITION_NONE
 * makes the pager rebuild every page on notifyDataSetChanged.
 */
package com.alnenia.swingers.dating.threefun.business.imagebrower.adapter

import android.content.Context
import android.net.Uri
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.quavimex.android.bean.profile.PhotoBean
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.api.bean.UserProfileBean

import me.relex.photodraweeview.PhotoDraweeView

class ImageViewPagerAdapter(private val mContext: Context,
                            private val mUserProfileBean: UserProfileBean,
                            ) : PagerAdapter() {
  /**
   * Page positions index this list, so public photos take the low positions.
   */
  private val mDatas: MutableList<PhotoBean> = mutableListOf()
  private var privatePhotoNumber = 0
  private val inflater = LayoutInflater.from(mContext)
  private var mListener: OnImageBrowserViewListener? = null

  fun setOnImageBrowserViewListener(onImageBrowserViewListener: OnImageBrowserViewListener) {
    this.mListener = onImageBrowserViewListener
  }

  init {
    mDatas.addAll(mUserProfileBean.public_photos)
    mDatas.addAll(mUserProfileBean.private_photos)
    // A null private list counts as zero. The value feeds the card title.
    privatePhotoNumber = mUserProfileBean.private_photos?.size ?: 0
  }

  override fun getCount(): Int {
    return mDatas.size
  }

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    val photo = mDatas[position]
    val view: View =
      if (photo.desc.isNullOrEmpty()) {
        inflater.inflate(R.layout.item_image_browser, null)
            .apply {
              findViewById<PhotoDraweeView>(R.id.photo_zoom_view).apply {
                val url = photo.photo ?: ""
                // Local paths without a scheme are loaded as files
                setPhotoUri(Uri.parse(if (url.startsWith("http") || url.startsWith("file://")) url else {
                  "file://$url"
                }))
                // Callbacks read mListener when they fire, so a listener set later still receives
                // them.
                attacher.setOnViewTapListener { view, _, _ -> mListener?.onTapClick(view, position, photo) }
                attacher.setOnScaleChangeListener { _, focusX, focusY ->
                  mListener?.onScaleChange(focusX, focusY)
                }
              }
            }
      } else {
        val item = inflater.inflate(R.layout.item_matches_private_photos, null)
        // Only counts above 1 are pluralised: 1 gives "1 private photo", 3 gives "3 private
        // photos", and 0 gives "0 private photo".
        item.findViewById<TextView>(R.id.tv_title).text = "$privatePhotoNumber private photo${ if (privatePhotoNumber> 1) "s" else ""}"
        item.findViewById<TextView>(R.id.tv_message).text =photo.desc
        item.setOnClickListener {
          mListener?.onTapClick(it, position, photo)
        }
        item
      }
    container.addView(view)
    return view
  }

  override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
    // obj is the view returned by instantiateItem.
    container.removeView(obj as View)
  }

  override fun getItemPosition(obj: Any): Int {
    return POSITION_NONE
  }

  override fun isViewFromObject(view: View, obj: Any): Boolean {
    // Uses identity because the page key is the view itself.
    return view === obj
  }

  interface OnImageBrowserViewListener {
    fun onTapClick(
        v: View,
        position: Int,
        photoBean: PhotoBean,
    )


    fun onScaleChange(focusX: Float, focusY: Float)
  }

}
