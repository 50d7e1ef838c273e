/*
 * Feeds a photo grid that always shows four cells, whatever the size of the data. The constructor
 * list is copied into mDatas, and setGridData replaces that copy and refreshes the grid. getView
 * reuses cells through a ViewHolder stored in each view's tag. It loads each photo's icon as a
 * circle, with add_photo_s passed as the default image.
 */
package com.alnenia.swingers.dating.threefun.business.profile.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.android.bean.profile.PhotoBean
import com.quavimex.android.extension.setImageUriAndDefImage
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.utils.CollectionUtil

class PhotosViewAdapter(private val mContext: Context, private val mGridData: List<PhotoBean>) : BaseAdapter() {

    private val inflater: LayoutInflater
    private var mDatas: MutableList<PhotoBean> = mutableListOf()

    init {
        inflater = LayoutInflater.from(mContext)
        // The list is copied only when CollectionUtil reports it as neither null nor empty.
        if (!CollectionUtil.isNullOrEmpty(mGridData)) {
            mDatas.addAll(mGridData)
        }
    }

    fun setGridData(gridData: List<PhotoBean>) {
        mDatas.clear()
        mDatas.addAll(gridData)
        notifyDataSetChanged()
    }


    /**
     * Positions past the data return null. With two photos, cells 2 and 3 get null and so pass an
     * empty URI in getView.
     */
    override fun getItem(position: Int): PhotoBean? =
            if (position <= mDatas.size - 1) mDatas[position] else null

    /**
     * Every cell reports the same id, 0.
     */
    override fun getItemId(position: Int): Long = 0L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        var holder: ViewHolder
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_photos, null)
            holder = ViewHolder().also {
                it.imageView = convertView!!.findViewById(R.id.iv_photo)
                convertView.tag = it
            }

        } else {
            holder = convertView.tag as ViewHolder
        }

        val item = getItem(position)
        holder.imageView?.setImageUriAndDefImage(item?.icon?:"",
                R.mipmap.add_photo_s, isCircle = true)
        return convertView!!
    }

    override fun getCount(): Int {
        // The count is fixed at four and does not depend on mDatas, so positions can go beyond the
        // data. getItem handles this by returning null.
        return 4
    }

    private inner class ViewHolder {
        internal var imageView: SimpleDraweeView? = null
    }
}
