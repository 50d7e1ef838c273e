package com.quavimex.android.imagepicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * File helpers of the picker: where photos and crops go, and the rotation of camera photos.
 */
object PictureFileUtils {

    /**
     * The app's cache folder for crops, on external storage when there is one.
     */
    fun getDiskCacheDir(context: Context): String =
            (context.externalCacheDir ?: context.cacheDir).absolutePath

    /**
     * A new file for a camera photo, named after the current time, in outputCameraPath or, when that
     * is empty, in the app's pictures folder. type 1 is an image (the only kind taken here).
     */
    fun createCameraFile(context: Context, type: Int, outputCameraPath: String, format: String): File {
        val folder = if (outputCameraPath.isNotEmpty()) File(outputCameraPath)
        else context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(context.filesDir, "pictures")
        folder.mkdirs()
        val time = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(Date())
        return File(folder, "IMG_$time$format")
    }

    /**
     * The clockwise rotation the photo's EXIF orientation asks for: 0, 90, 180 or 270.
     */
    fun readPictureDegree(path: String): Int = try {
        when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }

    fun rotaingImageView(angle: Int, bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Writes the bitmap over file as a JPEG.
     */
    fun saveBitmapFile(bitmap: Bitmap, file: File) {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}
