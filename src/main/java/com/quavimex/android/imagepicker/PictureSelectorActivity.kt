/*
 * Lets the user pick one image from the device's media folders, or take a photo directly, then
 * optionally crops it to a square and compresses it before returning it to the caller. The
 * companion starter puts three flags into the intent. handIntent reads them, and getLayoutId and
 * init both branch on the camera flag it sets. In picker mode, init builds the grid and the folder
 * popup and then loads the media. In camera mode, the permission chain leads to a capture whose
 * file path is kept in cameraPath across recreation. Every finished selection follows the same
 * chain: crop first if enabled, then compress if enabled, then onResult packs the list into the
 * result intent and closes the screen.
 */
package com.quavimex.android.imagepicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.annotation.UiThread
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.widget.GridLayoutManager
import android.view.WindowManager

import com.quavimex.android.R
import com.quavimex.android.crop.UCropMulti
import com.quavimex.android.dialog.LoadingDialog
import com.quavimex.android.imagepicker.adapter.PictureAlbumDirectoryAdapter
import com.quavimex.android.imagepicker.adapter.PictureImageGridAdapter
import com.quavimex.android.imagepicker.config.PictureMimeType
import com.quavimex.android.imagepicker.decoration.GridSpacingItemDecoration
import com.quavimex.android.imagepicker.entity.LocalMedia
import com.quavimex.android.imagepicker.entity.LocalMediaFolder
import com.quavimex.android.imagepicker.widget.FolderPopWindow
import com.quavimex.android.utils.DoubleUtils
import com.quavimex.dating.base.BaseActivity
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.io.File
import java.io.Serializable

import kotlinx.android.synthetic.main.activity_picture_selector.*

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class PictureSelectorActivity : BaseActivity() {

    /**
     * Created on the first showDialog(true) and reused after that, so repeated loads never stack a
     * second dialog.
     */
    private var loadding: LoadingDialog? = null
    /**
     * In camera mode there is no grid: the screen is transparent and full-screen, the capture
     * starts at once, and a cancel, a crop error or a denied permission closes the activity.
     */
    private var camera = false
    private var enableCrop = false
    private var enableCompress = false
    /**
     * Lazy, so the RxPermissions helper is built on the first permission request, once the
     * activity exists.
     */
    private val rxPermissions: RxPermissions by lazy { RxPermissions(this) }
    private lateinit var folderWindow: FolderPopWindow
    /**
     * Absolute path of the file the camera app writes into; it is set when the capture starts,
     * read when request 909 returns, and saved in onSaveInstanceState.
     */
    private var cameraPath = ""
    private var outputCameraPath = ""
    private val imageSpanCount: Int = 4
    private var compressSavePath: String = ""
    /**
     * Passed to Luban's ignoreBy as the size threshold below which a file is left as it is.
     */
    private var minimumCompressSize: Int = 100
    private val mimeType = PictureMimeType.ofImage()
    private var foldersList: List<LocalMediaFolder> = ArrayList()
    /**
     * Holds the first folder's images once loading finishes; the title button opens the folder
     * popup only while this list is non-empty.
     */
    private var images: List<LocalMedia> = ArrayList()
    private lateinit var adapter: PictureImageGridAdapter
    private lateinit var mediaLoader: LocalMediaLoader


    /**
     * Intent extra keys shared by the starter and handIntent.
     */
    companion object {
        val CUT_FLAG = "CUT_FLAG"
        val COMPRESS_FLAG = "COMPRESS_FLAG"
        val CAMERA_FLAG = "CAMERA_FLAG"

        /**
         * 打开图片选择器
         * @param cut 是否开启裁剪
         * @param camera 是否直接开启相机
         * @param compress 是否开启压缩
         */
        fun openPictureSelector(
                activity: Activity,
                cut: Boolean,
                camera: Boolean = false,
                compress: Boolean = true
        ) {

            // The caller gets the outcome in its own onActivityResult under request code 188; on
            // success the list is under "extra_result_media". When omitted, compress defaults to
            // true and camera to false.
            activity.startActivityForResult(Intent(activity,
                    PictureSelectorActivity::class.java)
                    .putExtra(CUT_FLAG, cut)
                    .putExtra(COMPRESS_FLAG, compress)
                    .putExtra(CAMERA_FLAG, camera),
                    188)

        }
    }

    /**
     * Restores any pending capture path first, then reads the flags; a missing compress flag
     * counts as enabled, matching the starter's default. In camera mode the permission chain runs
     * only on first creation, because after recreation the capture result arrives through
     * onActivityResult instead.
     */
    override fun handIntent(savedInstanceState: Bundle?) {
        // A capture still pending when the activity was recreated keeps its file.
        savedInstanceState?.getString("cameraPath")?.let { cameraPath = it }
        val intent = intent
        if (intent != null) {
            camera = intent.getBooleanExtra(CAMERA_FLAG, false)
            enableCrop = intent.getBooleanExtra(CUT_FLAG, false)
            enableCompress = intent.getBooleanExtra(COMPRESS_FLAG, true)
        }

        if (camera) {
            setTheme(R.style.TransparentTheme)
            if (savedInstanceState == null) {
                // Storage permission comes first; only after it is granted does onTakePhoto ask
                // for the camera, and a denial here ends camera mode at once.
                rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(object : Observer<Boolean> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(t: Boolean) {
                        if (t) {
                            onTakePhoto()
                        } else {
                            toast(getString(R.string.picture_camera))
                            closeActivity()
                        }
                    }

                    override fun onError(e: Throwable) {
                    }
                })
            }
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

    }

    /**
     * Requests the camera permission. On denial it shows a toast and closes the screen only in
     * camera mode, where there is no grid to fall back on.
     */
    private fun onTakePhoto() {
        rxPermissions.request(Manifest.permission.CAMERA).subscribe(object : Observer<Boolean> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: Boolean) {
                if (t) {
                    startCamera()
                } else {
                    toast(getString(R.string.picture_camera))
                    if (camera) {
                        closeActivity()

                    }
                }
            }

            override fun onError(e: Throwable) {
            }
        })
    }

    private fun startCamera() {
        // The fast double-click guard is skipped in camera mode, because there the call comes from
        // a permission callback rather than a tap and must not be swallowed.
        if (!DoubleUtils.isFastDoubleClick() || camera) {
            startOpenCamera()
        }
    }

    /**
     * Camera mode uses the empty layout, which matches the transparent theme set in handIntent.
     */
    override fun getLayoutId(): Int {
        if (camera) {
            return R.layout.picture_empty
        }
        return R.layout.activity_picture_selector
    }

    override fun init(savedInstanceState: Bundle?) {
        // The views touched below belong only to the picker layout, so camera mode stops here.
        if (camera) return

        QMUIStatusBarHelper.setStatusBarLightMode(this)

        topbar.addLeftBackImageButton().setOnClickListener { closeActivity() }
        val button = topbar.setTitle(R.string.picture_camera_roll)
        button.typeface = Typeface.DEFAULT_BOLD
        // The listener reads folderWindow only when tapped, so assigning the lateinit after this
        // point is enough.
        button.setOnClickListener {
            if (folderWindow.isShowing) {
                folderWindow.dismiss()
            } else {
                if (images != null && images.size > 0) {
                    folderWindow.showAsDropDown(topbar)
                }
            }
        }

        folderWindow = FolderPopWindow(this, mimeType)
        folderWindow.setPictureTitleView(button)
        folderWindow.setOnItemClickListener(object : PictureAlbumDirectoryAdapter.OnItemClickListener {
            // Rebinds the grid with the chosen folder's images. The images field is left
            // unchanged, so the title check still looks at the first folder.
            override fun onItemClick(folderName: String, images: MutableList<LocalMedia>) {
                topbar.setTitle(folderName)
                adapter.bindImagesData(images)
                folderWindow.dismiss()
            }

        })



        picture_recycler.setHasFixedSize(true)
        // Four columns with 2 dp spacing; the span count is shared by the decoration and the
        // layout manager.
        picture_recycler.addItemDecoration(GridSpacingItemDecoration(imageSpanCount, QMUIDisplayHelper.dp2px(this, 2), false))
        picture_recycler.layoutManager = GridLayoutManager(this, imageSpanCount)
        adapter = PictureImageGridAdapter(this)
        adapter.setOnPhotoSelectChangedListener(object : PictureImageGridAdapter.OnPhotoSelectChangedListener {
            override fun onChange(selectImages: List<LocalMedia>) {
            }

            override fun onTakePhoto() {

            }

            // A single tap ends the selection. Crop takes precedence: with both crop and compress
            // enabled, the image is cropped first and compression follows through handlerResult
            // when the crop returns.
            override fun onPictureClick(media: LocalMedia, position: Int) {
                if (enableCrop) {
                    startCrop(arrayListOf(media.path))
                } else if (enableCompress) {
                    compressImage(arrayListOf(media))
                } else {
                    onResult(arrayListOf(media))
                }
            }

        })


        picture_recycler.adapter = adapter



        mediaLoader = LocalMediaLoader(this, mimeType,
                false, 0, 0)


        // The result is typed as Any and cast back to Boolean; a denial only shows a toast and
        // leaves the grid empty.
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(object : Observer<Any> {
            override fun onNext(t: Any) {
                if (t as Boolean) {
                    // The loading dialog shown here is dismissed at the end of readLocalMedia's
                    // callback.
                    showDialog(true)
                    readLocalMedia()
                } else {
                    toast(getString(R.string.picture_jurisdiction))
                }
            }

            override fun onError(e: Throwable) {
            }

            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
            }
        })
    }

    /**
     * The first folder is marked checked and becomes the default list. It replaces images only
     * when it has at least as many items; since images starts empty, the first load always takes
     * it. Only in that case are the folders bound to the popup, while the grid is rebound and the
     * dialog hidden on every completion.
     */
    private fun readLocalMedia() {
        mediaLoader.loadAllMedia(object : LocalMediaLoader.LocalMediaLoadListener {
            override fun loadComplete(folders: MutableList<LocalMediaFolder>?) {
                if (folders!!.size > 0) {
                    foldersList = folders
                    val folder = folders[0]
                    folder.isChecked = true
                    val localImg = folder.images
                    if (localImg.size >= images.size) {
                        images = localImg
                        folderWindow.bindFolder(folders)
                    }
                }

                if (adapter != null) {

                    if (images == null) {
                        images = arrayListOf()
                    }

                    adapter.bindImagesData(images)
                }

                showDialog(false)

            }

        })
    }

    /**
     * Shows one shared dialog, creating it if needed and skipping show when it is already visible;
     * hiding is a no-op before it exists.
     */
    @UiThread
    private fun showDialog(show: Boolean) {
        if (show) {
            if (loadding == null) {
                loadding = LoadingDialog(this)
            }
            if (!loadding!!.isShowing) {
                loadding!!.show()
            }
        } else {
            loadding?.dismiss()
        }

    }

    /**
     * Configures a square (1:1) crop with the frame shown, the grid and bottom controls hidden,
     * and quality 100. The whole path list is handed to the options, but the source URI is built
     * from the first path only.
     */
    private fun startCrop(list: ArrayList<String>) {
        val options = UCropMulti.Options()
        options.setToolbarColor(ContextCompat.getColor(this, R.color.bar_grey))
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.bar_grey))
        options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.white))
        options.setCircleDimmedLayer(false)

        options.setShowCropFrame(true)
        options.setDragFrameEnabled(true)
        options.setShowCropGrid(false)
        options.setScaleEnabled(true)
        options.setRotateEnabled(true)
        options.setHideBottomControls(true)
        options.setCompressionQuality(100)
        options.setCutListData(list)
        options.setFreeStyleCropEnabled(false)


        val path = if (list.size > 0) list[0] else ""
        val isHttp = PictureMimeType.isHttp(path)
        val suffix = PictureMimeType.getLastImgType(path)
        // Remote paths are parsed as they are, and local paths are wrapped as file URIs.
        val uri = if (isHttp) Uri.parse(path) else Uri.fromFile(File(path))
        // The output goes to the disk cache dir, named by the current time in milliseconds plus
        // the source's image suffix, so each crop gets a new file.
        UCropMulti.of(uri, Uri.fromFile(File(PictureFileUtils.getDiskCacheDir(this), System.currentTimeMillis().toString() + suffix)))
                .withAspectRatio((1).toFloat(), (1).toFloat())
                .withMaxResultSize(0, 0)
                .withOptions(options)
                .start(this)
    }

    /**
     * Dispatches first on resultCode and then on requestCode; only RESULT_OK carries media back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            RESULT_OK -> {

                val result = ArrayList<LocalMedia>()

                when (requestCode) {
                    // crop request
                    UCropMulti.REQUEST_MULTI_CROP -> {

                        if (data != null) {
                            val output = UCropMulti.getOutput(data)
                            if (output != null) {
                                for (cut in output) {
                                    val media = LocalMedia()
                                    val pictureType = PictureMimeType.createImageType(cut.path)
                                    media.isCut = true
                                    media.path = cut.path
                                    media.cutPath = cut.cutPath
                                    media.pictureType = pictureType
                                    media.mimeType = mimeType
                                    result.add(media)
                                }
                            }
                        }

                        handlerResult(result)

                    }
                    // camera request
                    909 -> {
                        // The media scan broadcast makes the new photo visible to the gallery. The
                        // EXIF rotation is applied to the file in place before any crop or
                        // compression reads it.
                        val cameraFile = File(cameraPath)
                        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(cameraFile)))
                        val degree = PictureFileUtils.readPictureDegree(cameraFile.absolutePath)
                        rotateImage(degree, cameraFile)

                        val media = LocalMedia()
                        val pictureType = PictureMimeType.createImageType(cameraPath)
                        media.path = cameraPath
                        media.pictureType = pictureType
                        media.duration = 0
                        media.mimeType = mimeType

                        // Same order as a grid tap; a cropped capture comes back later through the
                        // REQUEST_MULTI_CROP branch.
                        if (enableCrop) {
                            startCrop(arrayListOf(cameraPath))
                        } else if (enableCompress) {
                            result.add(media)
                            compressImage(result)
                        } else {
                            result.add(media)
                            onResult(result)
                        }
                    }
                }

            }
            // crop error
            UCropMulti.RESULT_ERROR -> {
                // Reads the crop error from the result intent and shows its message.
                val throwable = data?.getSerializableExtra("com.quavimex.android.Error")
                toast((throwable as Throwable).message)
                // Without a picker screen behind it there is nothing to return to.
                if (camera) {
                    closeActivity()
                }
            }
            // Back or cancel from the camera or the crop screen ends camera mode; in picker mode
            // the grid stays open.
            RESULT_CANCELED -> {
                if (camera) {
                    closeActivity()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera app may cause this activity to be destroyed, so the target path must survive
        // for the 909 result.
        outState.putString("cameraPath", cameraPath)
    }

    private fun startOpenCamera() {

        // When no app handles the capture intent, nothing starts and cameraPath keeps its previous
        // value.
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (cameraIntent.resolveActivity(packageManager) != null) {

            // 设置最终的拍照文件
            val cameraFile = PictureFileUtils.createCameraFile(this, 1, "",
                    ".JPEG")
            cameraPath = cameraFile.absolutePath
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, parUri(cameraFile))
            startActivityForResult(cameraIntent, 909)
        }
    }

    /**
     * 处理成真正的可用Uri
     */
    private fun parUri(cameraFile: File): Uri {
        // On API levels above M the file is shared through FileProvider, whose authority must
        // match a provider declared for this package; older levels pass a plain file URI.
        val imageUri: Uri
        val authority = packageName + ".provider"
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            imageUri = FileProvider.getUriForFile(this, authority, cameraFile)
        } else {
            imageUri = Uri.fromFile(cameraFile)
        }
        return imageUri
    }

    /**
     * Runs after a crop returns: the media are compressed if enabled, otherwise returned directly.
     */
    private fun handlerResult(result: List<LocalMedia>) {
        if (enableCompress) {
            compressImage(result)
        } else {
            onResult(result)
        }
    }

    /**
     * Luban calls onStart before each file, so index counts the file now being compressed.
     * onSuccess acts only once index reaches result.size - 1. For a single image, onStart moves
     * index from -1 to 0, which equals 0 = 1 - 1, so that first success finishes the flow. Any
     * error returns the list uncompressed.
     */
    private fun compressImage(result: List<LocalMedia>) {
        showDialog(true)
        var index = -1
        val luban = Luban.with(this)
        for (media in result) {
            // Cropped media are compressed from their cropped file rather than the original.
            val path = if (media.isCut) media.cutPath else media.path
            luban.load(path)
        }
        luban.ignoreBy(minimumCompressSize)
                .setTargetDir(compressSavePath)
                .setCompressListener(object : OnCompressListener {
                    override fun onSuccess(file: File?) {
                        if (index == result.size - 1) {
                            showDialog(false)
                            file?.run {
                                val media = result[index]
                                val path = absolutePath
                                val isHttp = PictureMimeType.isHttp(path)
                                media.isCompressed = !isHttp//网络图片不压缩
                                media.compressPath = if (isHttp) "" else path
                            }
                            onResult(result)
                        }
                    }

                    override fun onStart() {
                        index++
                    }

                    override fun onError(e: Throwable) {
                        showDialog(false)
                        onResult(result)
                    }
                }).launch()
    }

    private fun rotateImage(degree: Int, file: File) {
        // A degree of 0 or less leaves the file untouched.
        if (degree > 0) {
            try {
                // 针对相片有旋转问题的处理方式
                val options = BitmapFactory.Options()
                options.inSampleSize = 2// 图片长宽各缩小二分之一
                val bitmap = BitmapFactory.decodeFile(file.absolutePath,
                        options)
                // The rotated, downsampled bitmap overwrites the same file. A failure is only
                // printed, and the original file is kept.
                PictureFileUtils.saveBitmapFile(PictureFileUtils.rotaingImageView(degree, bitmap), file)
            } catch (e: Exception) {
                e.printStackTrace()

            }

        }
    }

    /**
     * Sends the selection as a Serializable under "extra_result_media" with RESULT_OK, then
     * finishes.
     */
    private fun onResult(images: List<LocalMedia>) {
        setResult(RESULT_OK, Intent().putExtra("extra_result_media", images as Serializable))
        closeActivity()
    }

    private fun closeActivity() {
        finish()
        // Only camera mode gets the fade-out exit animation, since its screen is transparent.
        if (camera) {
            overridePendingTransition(0, R.anim.fade_out)
        }
    }
}
