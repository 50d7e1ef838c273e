/*
 * Opens the image picker from the given activity and passes the returned selection to an optional
 * listener. The host must forward its onActivityResult calls here. Only a successful result with
 * request code 188 is read from the intent and given to updatePhotoInterceptor. If no interceptor
 * is set, the result is dropped silently.
 */
package com.alnenia.swingers.dating.threefun.manager

import android.app.Activity
import android.content.Intent
import com.quavimex.android.imagepicker.PictureSelectorActivity
import com.quavimex.android.imagepicker.entity.LocalMedia

class UpdatePhotosManager constructor(val activity: Activity) {
    var updatePhotoInterceptor: UpdatePhotoInterceptor? = null
    fun cameraRoll(crop: Boolean) {
        PictureSelectorActivity.openPictureSelector(activity, crop)

    }

    fun takePhoto(crop: Boolean) {
        PictureSelectorActivity.openPictureSelector(activity, crop, true)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Picture selector request code
                188 -> {
                    callInterceptor(obtainMultipleResult(data))
                }
            }

        }
    }


    interface UpdatePhotoInterceptor {
        fun onUpdatePhoto(pics: List<LocalMedia>)
    }

    /**
     * Returns an empty list when data is null or the extra is missing or not a List, so the
     * interceptor never receives null.
     */
    private fun obtainMultipleResult(data: Intent?): List<LocalMedia> {
        val extras = data?.getSerializableExtra("extra_result_media")
        return if (extras as? List<LocalMedia> != null) (extras as List<LocalMedia>?)!! else ArrayList()
    }

    private fun callInterceptor(pics: List<LocalMedia>) {
        updatePhotoInterceptor?.onUpdatePhoto(pics)
    }

}
