package com.quavimex.android.imagepicker

import android.provider.MediaStore
import android.support.v4.app.FragmentActivity
import com.quavimex.android.R
import com.quavimex.android.imagepicker.entity.LocalMedia
import com.quavimex.android.imagepicker.entity.LocalMediaFolder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Lists the device's images from MediaStore, newest first, grouped by the folder they are in.
 * The first folder returned holds all images. GIFs are listed only when isGif. The video length
 * bounds apply to videos only, which this picker never lists (type is always ofImage()).
 */
class LocalMediaLoader(
        private val activity: FragmentActivity,
        private val type: Int,
        private val isGif: Boolean,
        videoMaxS: Long,
        videoMinS: Long
) {

    interface LocalMediaLoadListener {
        fun loadComplete(folders: MutableList<LocalMediaFolder>?)
    }

    /**
     * Queries on an IO thread and reports on the main thread; a failed query reports no folders.
     */
    fun loadAllMedia(listener: LocalMediaLoadListener) {
        Observable.fromCallable { queryFolders() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ listener.loadComplete(it) }, {
                    it.printStackTrace()
                    listener.loadComplete(mutableListOf())
                })
    }

    private fun queryFolders(): MutableList<LocalMediaFolder> {
        val mimeTypes = mutableListOf("image/jpeg", "image/png", "image/webp")
        if (isGif) mimeTypes.add("image/gif")
        val selection = MediaStore.Images.Media.MIME_TYPE + " IN (" + mimeTypes.joinToString(",") { "?" } + ") AND " +
                MediaStore.Images.Media.SIZE + " > 0"
        val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT)

        val all = LocalMediaFolder(activity.getString(R.string.picture_camera_roll))
        val folders = LinkedHashMap<String, LocalMediaFolder>()
        activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                mimeTypes.toTypedArray(), MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { cursor ->
            while (cursor.moveToNext()) {
                val path = cursor.getString(0) ?: continue
                val media = LocalMedia(path, cursor.getString(1), type, cursor.getInt(2), cursor.getInt(3))
                all.images.add(media)
                val dir = File(path).parentFile?.name ?: ""
                folders.getOrPut(dir) { LocalMediaFolder(dir) }.images.add(media)
            }
        }
        if (all.images.isEmpty()) return mutableListOf()
        // The biggest folders follow the all-images entry.
        return (listOf(all) + folders.values.sortedByDescending { it.images.size }).toMutableList()
    }
}
