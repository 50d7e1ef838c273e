package com.quavimex.android.imagepicker.widget

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.quavimex.android.R
import com.quavimex.android.imagepicker.adapter.PictureAlbumDirectoryAdapter
import com.quavimex.android.imagepicker.entity.LocalMediaFolder

/**
 * Drop-down list of the image folders, shown under the picker's title bar. It covers at most 60 % of
 * the screen height; a tap outside closes it. While it shows, the title view is marked selected.
 * mimeType is the kind of media listed; only images exist here.
 */
class FolderPopWindow(context: Context, mimeType: Int) : PopupWindow(context) {

    private val adapter = PictureAlbumDirectoryAdapter(context)
    private var titleView: TextView? = null

    init {
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        contentView = recyclerView
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = (context.resources.displayMetrics.heightPixels * 0.6f).toInt()
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.white)))
    }

    fun setPictureTitleView(titleView: TextView) {
        this.titleView = titleView
    }

    fun setOnItemClickListener(listener: PictureAlbumDirectoryAdapter.OnItemClickListener) {
        adapter.setOnItemClickListener(listener)
    }

    fun bindFolder(folders: List<LocalMediaFolder>) {
        adapter.bindFolderData(folders)
    }

    override fun showAsDropDown(anchor: View) {
        super.showAsDropDown(anchor)
        titleView?.isSelected = true
    }

    override fun dismiss() {
        super.dismiss()
        titleView?.isSelected = false
    }
}
