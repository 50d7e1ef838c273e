/*
 * bindFolderData replaces the whole list and redraws it. The list is kept by reference, so the
 * checked flags set here live on the caller's folder objects. Each bound row gets its own click
 * listener that captures its folder. A click sets the flags, redraws every row and then notifies
 * the listener.
 */
package com.quavimex.android.imagepicker.adapter

import android.content.Context
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.android.R
import com.quavimex.android.extension.setImageUriAndDefImage
import com.quavimex.android.imagepicker.entity.LocalMedia
import com.quavimex.android.imagepicker.entity.LocalMediaFolder

/**
 * The folder list of the picker: first image, name and count of each folder; the checked folder is
 * highlighted. A tap checks the folder and reports its name and images.
 */
class PictureAlbumDirectoryAdapter(private val context: Context) : RecyclerView.Adapter<PictureAlbumDirectoryAdapter.ViewHolder>() {

    private var folders: List<LocalMediaFolder> = mutableListOf()
    private var onItemClickListener: OnItemClickListener? = null

    fun bindFolderData(folders: List<LocalMediaFolder>) {
        this.folders = folders
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.picture_album_folder_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val folder = folders[position]
        holder.name.text = folder.name
        // The count of images in the folder is shown in brackets, for example (12).
        holder.num.text = "(${folder.images.size})"
        // The first image is loaded square at the folder-image size; an empty folder leaves the
        // image view as it was.
        folder.images.firstOrNull()?.let {
            val size = context.resources.getDimensionPixelSize(R.dimen.picture_folder_image_size)
            holder.image.setImageUriAndDefImage(Uri.Builder().scheme("file").appendPath(it.path).build(), 0, size, size)
        }
        // Unchecked rows get colour 0, which is transparent, so a recycled row does not keep
        // another folder's highlight.
        holder.itemView.setBackgroundColor(if (folder.isChecked)
            ContextCompat.getColor(context, R.color.picture_folder_checked) else 0)
        holder.itemView.setOnClickListener {
            // Identity comparison checks only the tapped folder, even when two folders share a
            // name.
            folders.forEach { f -> f.isChecked = f === folder }
            notifyDataSetChanged()
            // The listener gets the folder's own image list, the same object the adapter shows.
            onItemClickListener?.onItemClick(folder.name, folder.images)
        }
    }

    override fun getItemCount(): Int = folders.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image = view.findViewById<View>(R.id.iv_first_image) as SimpleDraweeView
        val name = view.findViewById<View>(R.id.tv_folder_name) as TextView
        val num = view.findViewById<View>(R.id.tv_image_num) as TextView
    }

    interface OnItemClickListener {
        fun onItemClick(folderName: String, images: MutableList<LocalMedia>)
    }
}
