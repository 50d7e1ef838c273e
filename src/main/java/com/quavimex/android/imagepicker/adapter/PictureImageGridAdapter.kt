/*
 * A RecyclerView adapter for a grid of local media thumbnails. bindImagesData stores the list and
 * refreshes the grid. Each bind maps the adapter position to a list index, shifted by one when
 * showCamera is set. It toggles the GIF and long-image badges and loads a square thumbnail sized
 * to a quarter of the screen width through setImageUriAndDefImage. Taps check that the file still
 * exists and then go to the listener's onPictureClick, so setOnPhotoSelectChangedListener must be
 * called before the user can tap a tile. isSelected and selectedImages read the separate selection
 * list.
 */
package com.quavimex.android.imagepicker.adapter

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.android.R
import com.quavimex.android.extension.setImageUriAndDefImage
import com.quavimex.android.imagepicker.config.PictureMimeType
import com.quavimex.android.imagepicker.entity.LocalMedia
import com.orhanobut.logger.Logger
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import java.io.File

class PictureImageGridAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var images: List<out LocalMedia>? = mutableListOf<LocalMedia>()
    private var selectImages: List<out LocalMedia>? = mutableListOf<LocalMedia>()
    private var showCamera = false
    private val selectMode = 2
    private var zoomAnim = false
    private val mimeType = PictureMimeType.ofImage()
    private var imageSelectChangedListener: OnPhotoSelectChangedListener? = null
    private var isGo: Boolean = false

    /**
     * A null list is replaced by a new empty one and stored, so callers never get null.
     */
    val selectedImages: List<LocalMedia>
        get() {
            if (selectImages == null) {
                selectImages = mutableListOf()
            }
            return selectImages as List<LocalMedia>
        }

    /**
     * The caller's list reference is stored without copying, so later edits to it show after the
     * next notify.
     */
    fun bindImagesData(images: List<LocalMedia>) {
        this.images = images
        notifyDataSetChanged()
    }

    fun getImages(): List<LocalMedia> {
        if (images == null) {
            images = mutableListOf<LocalMedia>()
        }
        return images as List<LocalMedia>
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.picture_image_grid_item,
                parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        // with the camera tile shown, adapter positions are shifted by one
        val image = images!![if (showCamera) position - 1 else position]
        // Stores the holder's adapter position on the item; with the camera tile this is one more
        // than the list index.
        image.position = viewHolder.adapterPosition
        val path = image.path
        // Both badges are set on every bind because recycled holders keep the previous item's
        // visibility.
        val isGif = PictureMimeType.isGif(image.getPictureType())
        viewHolder.tv_isGif.visibility = if (isGif) View.VISIBLE else View.GONE
        val isLongImg = PictureMimeType.isLongImg(image)
        viewHolder.tv_long_chart.visibility = if (isLongImg) View.VISIBLE else View.GONE

        Logger.d(path)
        // For example, a 1080px-wide screen gives 270x270 decodes; a positive size always takes
        // the resizing branch. A resourceId of 0 means no placeholder.
        val size = QMUIDisplayHelper.getScreenWidth(context) / 4

        val uri = Uri.Builder().scheme("file").appendPath(path).build()
        viewHolder.iv_picture.setImageUriAndDefImage(uri, 0, size, size)
        viewHolder.contentView.setOnClickListener {
            // Existence is checked at tap time, so a file deleted after binding shows an error
            // toast instead of reaching the listener.
            if (!File(path).exists()) {
                Toast.makeText(context.applicationContext, context.getString(R.string.picture_error), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The position captured at bind time is passed, not the current adapter position; a
            // null listener throws here.
            imageSelectChangedListener!!.onPictureClick(image, if (showCamera) position - 1 else position)
        }
    }

    override fun getItemCount(): Int {
        if (showCamera) {
            // One extra slot for the camera tile.
            return images!!.size + 1
        } else {
            return images!!.size
        }
    }

    /**
     * Matches by path string with a linear scan, so distinct LocalMedia objects with the same path
     * count as selected.
     */
    fun isSelected(image: LocalMedia): Boolean {
        for (media in selectImages!!) {
            if (media.path == image.path) {
                return true
            }
        }
        return false
    }

    fun setOnPhotoSelectChangedListener(imageSelectChangedListener: OnPhotoSelectChangedListener) {
        this.imageSelectChangedListener = imageSelectChangedListener
    }

    /**
     * zoom and disZoom animate scale between 1 and 1.12 over DURATION ms, only while zoomAnim is
     * true.
     */
    private fun zoom(iv_img: ImageView) {
        if (zoomAnim) {
            val set = AnimatorSet()
            set.playTogether(
                    ObjectAnimator.ofFloat(iv_img, "scaleX", 1f, 1.12f),
                    ObjectAnimator.ofFloat(iv_img, "scaleY", 1f, 1.12f)
            )
            set.duration = DURATION.toLong()
            set.start()
        }
    }

    private fun disZoom(iv_img: ImageView) {
        if (zoomAnim) {
            val set = AnimatorSet()
            set.playTogether(
                    ObjectAnimator.ofFloat(iv_img, "scaleX", 1.12f, 1f),
                    ObjectAnimator.ofFloat(iv_img, "scaleY", 1.12f, 1f)
            )
            set.duration = DURATION.toLong()
            set.start()
        }
    }

    /**
     * A single constant view type; onCreateViewHolder ignores it.
     */
    override fun getItemViewType(position: Int): Int {
        return 2
    }

    inner class ViewHolder(internal var contentView: View) : RecyclerView.ViewHolder(contentView) {
        var iv_picture: SimpleDraweeView = contentView.findViewById(R.id.iv_picture)
        internal var tv_isGif: TextView = contentView.findViewById<View>(R.id.tv_isGif) as TextView
        internal var tv_long_chart: TextView = contentView.findViewById<View>(R.id.tv_long_chart) as TextView
    }

    /**
     * Of these callbacks, only onPictureClick is invoked from this class.
     */
    interface OnPhotoSelectChangedListener {
        fun onChange(selectImages: List<LocalMedia>)
        fun onTakePhoto()
        fun onPictureClick(media: LocalMedia, position: Int)
    }

    companion object {
        /**
         * Duration in milliseconds for the zoom animations.
         */
        private val DURATION = 450
    }

}
