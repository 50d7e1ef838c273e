/*
 * Extension helpers for views: running a block once layout has given a view a real size, alpha
 * fades, a visibility toggle, a password-field typeface reset, and Fresco image loading. The two
 * setImageUriAndDefImage overloads form a chain. The String form applies circle rounding and a
 * progress drawable, then parses the string and hands off to the Uri form. The Uri form sets the
 * placeholder and failure images, then either builds a resized request controller or falls back to
 * a plain setImageURI. setImageUriByFresco fetches a decoded image through the pipeline and
 * delivers the bitmap on the UI thread.
 */
package com.quavimex.android.extension

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.quavimex.android.R
import com.quavimex.android.utils.AndroidVersionUtil
import com.quavimex.android.widget.ProgressWheelDrawable

/**
 * The listener fires on every layout pass until both measured width and height are positive, then
 * removes itself and runs the block once. If the view never gets a nonzero size, the block never
 * runs.
 */
fun <T : View> T.afterMeasured(fuc: T.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressLint("NewApi")
        override fun onGlobalLayout() {
            if (measuredWidth > 0 && measuredHeight > 0) {
                // Picks removeOnGlobalLayoutListener or its deprecated predecessor by
                // AndroidVersionUtil.HAS_SDKVERSION_16; the @SuppressLint above covers the newer
                // call.
                if (AndroidVersionUtil.HAS_SDKVERSION_16) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
                // The listener is removed before this call, so a layout pass that the block itself
                // triggers cannot run it a second time.
                fuc()
            }
        }
    })
}

fun View.fadeOut() {
    fadeOut(500)
}

fun View.fadeIn() {
    fadeIn(500)
}


/**
 * Alpha always starts at 0 whatever its current value. Visibility is not touched, so a GONE or
 * INVISIBLE view stays hidden.
 */
fun View.fadeIn(duration: Long) {
    clearAnimation()
    val alpha = ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f)
    alpha.setDuration(duration)
    alpha.start()
}

/**
 * The view ends at alpha 0 but keeps its visibility, so it still takes layout space and receives
 * touches.
 */
fun View.fadeOut(duration: Long) {
    clearAnimation()
    val alpha = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f)
    alpha.setDuration(duration)
    alpha.start()
}

/**
 * Hiding uses GONE rather than INVISIBLE, so the view also gives up its layout space.
 */
fun View.setVisible(visible: Boolean) {
    this.visibility = if (visible) View.VISIBLE else View.GONE
}

fun EditText.passwordFix() {
    typeface = Typeface.DEFAULT
    transformationMethod = PasswordTransformationMethod()
}


/**
 * The cwidth and cheight defaults read width and height at call time; before layout they are 0,
 * which makes the Uri overload skip resizing. Rounding set here is never cleared when isCircle is
 * false.
 */
fun SimpleDraweeView.setImageUriAndDefImage(uriString: String, resourceId: Int = 0, cwidth: Int = width, cheight: Int = height, showprogress: Boolean = false, isCircle: Boolean = false) {
    if (isCircle) hierarchy.roundingParams = RoundingParams.asCircle()
    if (showprogress) {
        // An empty string puts the transparent colour resource in the progress slot instead of a
        // spinning wheel.
        if (uriString.length == 0) {
            hierarchy.setProgressBarImage(R.color.transparent)
        } else {
            val progressWheelDrawable = ProgressWheelDrawable(this)
            this.hierarchy.setProgressBarImage(progressWheelDrawable)
        }
    }
    val uri = Uri.parse(uriString)
    setImageUriAndDefImage(uri, resourceId, cwidth, cheight)
}

fun SimpleDraweeView.setImageUriAndDefImage(uri: Uri, resourceId: Int = 0, cwidth: Int = width, cheight: Int = height) {
    // A resourceId of 0 sets neither image, so any placeholder or failure image set earlier stays.
    if (resourceId != 0) {
        hierarchy.setPlaceholderImage(resourceId, ScalingUtils.ScaleType.FOCUS_CROP)
        hierarchy.setFailureImage(resourceId)
    }
    // With both sizes positive, the request decodes downsampled, e.g. 270x270. setOldController
    // lets Fresco reuse the view's existing controller.
    if (cwidth > 0 && cheight > 0) {
        val request = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setResizeOptions(ResizeOptions(cwidth, cheight))
                .build()

        val controller = Fresco.newDraweeControllerBuilder()
                .setOldController(this.getController())
                .setImageRequest(request)
                .build()
        setController(controller)
    } else {
        // Without usable sizes, the image is loaded with no resize options.
        this.setImageURI(uri, null)
    }
}


/**
 * fresco下载图片获取Bitmap
 * @receiver the view that receives the decoded bitmap
 * @param uri
 */
fun ImageView.setImageUriByFresco(uri: Uri) {
    val imageRequest = ImageRequest.fromUri(uri)
    // The null argument is the caller context. The subscriber below runs on the UI-thread
    // executor; on failure, the view keeps whatever it showed before.
    val dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null)
    dataSource.subscribe(object : BaseBitmapDataSubscriber() {
        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        }

        override fun onNewResultImpl(bitmap: Bitmap?) {
            //this method will run on UI thread
            this@setImageUriByFresco.setImageBitmap(bitmap)
        }
    }, UiThreadImmediateExecutorService.getInstance())
}
