/*
 * Lets the user manage two photo grids, public and private. Tapping a filled cell opens a sheet to
 * delete the photo, set it as the profile photo, or replace it; tapping past the last photo opens
 * a sheet to take or pick a new one. Each tap sets shared fields (uploadPublic, replacePhoto,
 * deletePublic, actionPhotoId), and the later sheet callbacks and server responses read them, so a
 * tap must come before its sheet choice is handled. Picked photos arrive through a one-shot
 * interceptor on the activity's UpdatePhotosManager. Each successful server call updates the
 * in-memory list, the stored user data and the grid adapter, and posts UpdateMineUIEvent.
 */
package com.alnenia.swingers.dating.threefun.business.profile.fragment

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.annotation.UiThread
import android.view.Gravity
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.facebook.drawee.backends.pipeline.Fresco
import com.hwangjr.rxbus.RxBus
import com.quavimex.android.bean.profile.PhotoBean
import com.quavimex.android.dialog.ActionSheetDialog
import com.quavimex.android.imagepicker.entity.LocalMedia
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.dialog.KQMUIDialog
import com.qmuiteam.qmui.widget.dialog.KQMUIDialogAction
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.RestClient
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.busevent.UpdateMineUIEvent
import com.alnenia.swingers.dating.threefun.business.profile.adapter.PhotosViewAdapter
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.manager.UpdatePhotosManager
import com.alnenia.swingers.dating.threefun.utils.CollectionUtil
import retrofit2.Call
import java.io.File

class ManagePhotosFragment : KFragment() {
    /**
     * Chooses which grid a pending upload or replacement targets. The tap handlers set it, and the
     * sheet reads it both when calling takePhoto/cameraRoll and when the picked photo comes back.
     */
    internal var uploadPublic: Boolean = false
    /**
     * Chooses which list deletePhoto's success handler removes from. Public-grid taps set it to
     * true and private-grid taps set it to false, but only when a delete sheet is about to open.
     */
    private var deletePublic: Boolean = false
    /**
     * Id of the photo most recently tapped in either grid. The delete and set-profile sheet
     * callbacks read it when an item is clicked, not when the sheet is built.
     */
    private var actionPhotoId: String? = null
    /**
     * True only when the tapped photo is the user's single photo across both grids, so a new pick
     * replaces it instead of adding one. Each grid tap first resets it to false.
     */
    internal var replacePhoto = false

    lateinit var privatePhotosAdapter: PhotosViewAdapter
    lateinit var publicPhotosAdapter: PhotosViewAdapter

    /**
     * Data shown by the two grid adapters. The fields can be reassigned later, so every change is
     * pushed to the adapter with setGridData.
     */
    internal var privateDatas: MutableList<PhotoBean> = mutableListOf()
    internal var publicDatas: MutableList<PhotoBean> = mutableListOf()

    override fun getLayoutId(): Int {
        return R.layout.fragment_manage_photos
    }

    /**
     * Built on first access. As a side effect it assigns title and desc, so those stay null until
     * actionSheet has been built.
     */
    internal val pickerDialogTitleView: View by lazy {
        val contentView = _mActivity.layoutInflater.inflate(R.layout.header_actionsheet_uploadphoto_layout, null)
        title = contentView.findViewById(R.id.tv_title) as TextView?
        desc = contentView.findViewById(R.id.tv_desc) as TextView?
        contentView
    }


    /**
     * One sheet reused for every add and replace. Only the title and description texts change from
     * tap to tap.
     */
    private val actionSheet: ActionSheetDialog by lazy {
        ActionSheetDialog(_mActivity).setCancelButtonTitle("Cancel")
                .setTitleView(pickerDialogTitleView)
                .addItems(getString(R.string.take_photo), getString(R.string.camera_roll))
                .setCancelableOnTouchMenuOutside(true)
                .setItemClickListener(object : ActionSheetDialog.MenuItemClickListener {
                    override fun onItemClick(position: Int) {
                        val activity = _mActivity as MainActivity
                        val updatePhotosManager = activity.updatePhotosManager
                        // A fresh interceptor is installed on every menu choice, before takePhoto
                        // or cameraRoll is called, so it captures the current uploadPublic and
                        // replacePhoto values when the result arrives.
                        updatePhotosManager.updatePhotoInterceptor = object : UpdatePhotosManager.UpdatePhotoInterceptor {
                            override fun onUpdatePhoto(pics: List<LocalMedia>) {
                                // Cleared on the first delivery, so each installed interceptor
                                // handles only one result.
                                updatePhotosManager.updatePhotoInterceptor = null

                                // An empty pick does nothing more. The interceptor has already
                                // been cleared, so the next menu choice installs a new one.
                                if (pics.isEmpty()) {
                                    return
                                }
                                if (uploadPublic) { //添加公开照片

                                    // In replace mode with an empty public list, the photo is
                                    // uploaded as a new avatar instead of indexing slot 0.
                                    // Otherwise slot 0, the single existing public photo, is
                                    // replaced in place.
                                    if (replacePhoto) {
                                        if (CollectionUtil.isNullOrEmpty(publicDatas)) {
                                            activity.updateAvatar(pics[0].uploadPath) {
                                                // The upload callback's list is treated as the whole
                                                // new public list and replaces publicDatas.
                                                publicDatas = it as MutableList<PhotoBean>
                                                publicPhotosAdapter.setGridData(publicDatas)

                                                RxBus.get().post(UpdateMineUIEvent())
                                                val userData = userDataManager.userData
                                                // After a new photo lands, the user is sent to
                                                // verification unless the status is already verified
                                                // or waiting for verification.
                                                if (userData.photo_verified_status != AppConstant.verifyStatusVerified && userData.photo_verified_status != AppConstant.verifyStatusWaitingVerify) {
                                                    start(VerificationFragment())
                                                }
                                            }
                                        } else {
                                            replacePhoto(true, publicDatas[0].photo_id, pics[0].uploadPath)
                                        }
                                        // Returning here keeps the plain-upload branch below from
                                        // also running for the same pick.
                                        return
                                    }

                                    // Plain add of a public photo: it goes through the activity's
                                    // avatar upload, and the returned list replaces publicDatas.
                                    activity.updateAvatar(pics[0].uploadPath) {
                                        publicDatas = it as MutableList<PhotoBean>
                                        publicPhotosAdapter.setGridData(publicDatas)

                                        RxBus.get().post(UpdateMineUIEvent())
                                        val userData = userDataManager.userData
                                        if (userData.photo_verified_status != AppConstant.verifyStatusVerified && userData.photo_verified_status != AppConstant.verifyStatusWaitingVerify) {
                                            start(VerificationFragment())
                                        }
                                    }
                                } else { //添加私人照片

                                    // Same replace-or-fallback rule as the public branch, applied
                                    // to private slot 0.
                                    if (replacePhoto) {
                                        if (privateDatas.isEmpty()) {
                                            activity.uploadPrivatePhotos(pics[0].uploadPath) {
                                                privateDatas = it as MutableList<PhotoBean>
                                                privatePhotosAdapter.setGridData(privateDatas)

                                                RxBus.get().post(UpdateMineUIEvent())

                                                val userData = userDataManager.userData
                                                if (userData.photo_verified_status != AppConstant.verifyStatusVerified && userData.photo_verified_status != AppConstant.verifyStatusWaitingVerify) {
                                                    start(VerificationFragment())
                                                }
                                            }
                                        } else {
                                            replacePhoto(false, privateDatas[0].photo_id, pics[0].uploadPath)
                                        }
                                        return
                                    }

                                    // Plain add of a private photo. The returned list becomes
                                    // privateDatas.
                                    activity.uploadPrivatePhotos(pics[0].uploadPath) {
                                        privateDatas = it as MutableList<PhotoBean>
                                        privatePhotosAdapter.setGridData(privateDatas)

                                        RxBus.get().post(UpdateMineUIEvent())

                                        val userData = userDataManager.userData
                                        if (userData.photo_verified_status != AppConstant.verifyStatusVerified && userData.photo_verified_status != AppConstant.verifyStatusWaitingVerify) {
                                            start(VerificationFragment())
                                        }
                                    }
                                }
                            }
                        }
                        // The indices follow the addItems order above: 0 is take photo, 1 is
                        // camera roll. Any other position is ignored.
                        when (position) {
                            0 -> {
                                updatePhotosManager.takePhoto(uploadPublic)
                            }
                            1 -> {
                                updatePhotosManager.cameraRoll(uploadPublic)
                            }
                        }
                    }
                })
    }
    private var title: TextView? = null
    private var desc: TextView? = null

    /**
     * fillDefaultImage must run before the adapters are built, so the adapters start with the
     * stored photos rather than the empty defaults.
     */
    override fun init(savedInstanceState: Bundle?) {
        initTopbar(R.string.edit_public_private_photos)
        val userData = userDataManager.userData
        // A null list from user data leaves the matching empty default in place.
        fillDefaultImage(userData.private_photos, userData.public_photos)

        publicPhotosAdapter = PhotosViewAdapter(_mActivity, publicDatas)
        privatePhotosAdapter = PhotosViewAdapter(_mActivity, privateDatas)

        view!!.findViewById<GridView>(R.id.gv_public_photos).setOnItemClickListener { parent, view, position, id ->
            replacePhoto = false

            val size = publicDatas.size
            // A position within the list is a photo cell. Any position past the last photo is
            // treated as a request to add a new one.
            if (position <= size - 1) {
                actionPhotoId = publicDatas[position].photo_id

                // A photo without an id cannot be deleted or made the profile photo, so the tap is
                // dropped.
                if (actionPhotoId.isNullOrEmpty()) {
                    return@setOnItemClickListener
                }

                // Counts photos across both grids. For example, 1 public and 0 private gives 1, so
                // the replace sheet opens; 1 public and 1 private gives 2, so a delete sheet
                // opens.
                if (size + privateDatas.size > 1) {
                    deletePublic = true
                    // Slot 0 of the public grid is the profile photo. It gets the delete-only
                    // sheet, with deletePublic set so the removal targets publicDatas. Other public
                    // photos also get "set as profile photo".
                    if (position == 0) {
                        showDeleteOnlyActionSheet(position)
                    } else {
                        showDeleteActionSheet()
                    }
                } else {
                    // Replace path: the user's only photo cannot be deleted, only swapped.
                    replacePhoto = true
                    actionSheet.showMenu()
                    // showMenu runs first because it forces the lazy actionSheet and its title
                    // view, which assigns title and desc. Before that first build, these setText
                    // calls would find null and do nothing.
                    title?.setText(R.string.replace_public_photo)
                    desc?.setText(R.string.upload_photo_description)
                    uploadPublic = true
                }
            } else {
                // Add path for an empty cell past the last public photo.
                actionSheet.showMenu()
                title?.setText(R.string.public_photos)
                desc?.setText(R.string.upload_photo_description)
                uploadPublic = true
            }
        }

        view!!.findViewById<GridView>(R.id.gv_private_photos).setOnItemClickListener { parent, view, position, id ->
            val size = privateDatas.size
            replacePhoto = false
            if (position <= size - 1) {
                actionPhotoId = privateDatas[position].photo_id

                if (actionPhotoId.isNullOrEmpty()) {
                    return@setOnItemClickListener
                }

                // Private photos only ever get the delete-only sheet. Private slot 0 still gets
                // the private-photo tip when the user is verified.
                if (size + publicDatas.size > 1) {
                    deletePublic = false
                    showDeleteOnlyActionSheet(position)
                } else {
                    // The user's only photo sits in the private grid, so it can only be replaced.
                    replacePhoto = true
                    actionSheet.showMenu()
                    title?.setText(R.string.replace_private_photo)
                    desc?.setText(R.string.upload_photo_description)
                    uploadPublic = false
                }
            } else {
                actionSheet.showMenu()
                title?.setText(R.string.add_private_photos)
                // Adding private photos shows a warning text instead of the general upload
                // description.
                desc?.setText(R.string.upload_private_photo_warning)
                uploadPublic = false
            }
        }

        view!!.findViewById<GridView>(R.id.gv_public_photos).adapter = publicPhotosAdapter
        view!!.findViewById<GridView>(R.id.gv_private_photos).adapter = privatePhotosAdapter

        val userData1 = userDataManager.userData
        // No prompt when the status is already verified or waiting for verification.
        if (userData1.photo_verified_status == AppConstant.verifyStatusVerified || userData1.photo_verified_status == AppConstant.verifyStatusWaitingVerify) return
        // Prompts only if at least one photo exists in either grid.
        if (!CollectionUtil.isNullOrEmpty(privateDatas) || !CollectionUtil.isNullOrEmpty(publicDatas)) {
            showVerifyPhotosDialog()
        }
    }

    /**
     * Sheet with a single delete item, used for public slot 0 and for every private photo.
     */
    private fun showDeleteOnlyActionSheet(position: Int) {
        val actionSheetDialog = ActionSheetDialog(_mActivity)
        val userData = userDataManager.userData
        // True only for slot 0 of a verified user. It adds a warning title and is passed to
        // deletePhoto, which then moves the status to waiting for verification.
        val show = position == 0 && userData != null && userData.photo_verified_status == AppConstant.verifyStatusVerified
        if (show) {
            val titleView = TextView(_mActivity)
            titleView.gravity = Gravity.CENTER
            titleView.setText(if (deletePublic) R.string.profile_photo_tip else R.string.private_photo_tip)
            val horizontalPadding = QMUIDisplayHelper.dp2px(_mActivity, 25)
            val verticalPadding = QMUIDisplayHelper.dp2px(_mActivity, 15)
            titleView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            titleView.setTextColor(Color.parseColor("#858585"))
            titleView.textSize = 14f
            actionSheetDialog.setTitleView(titleView)
        }
        actionSheetDialog
                .setCancelButtonTitle("Cancel")
                .addItems(getString(R.string.delete_photo))
                .setCancelableOnTouchMenuOutside(true)
                .setItemClickListener(object : ActionSheetDialog.MenuItemClickListener {
                    override fun onItemClick(i: Int) {
                        // The sheet has one item, so the clicked index is not checked.
                        deletePhoto(actionPhotoId, show)
                    }
                }).showMenu()
    }

    /**
     * Sheet for public photos past slot 0, offering set-as-profile and delete.
     */
    private fun showDeleteActionSheet() {
        val userData = userDataManager.userData
        // Unlike the delete-only sheet, the position is not checked here, so any such delete by a
        // verified user also moves the status back to waiting.
        val show = userData != null && userData.photo_verified_status == AppConstant.verifyStatusVerified
        val actionSheetDialog = ActionSheetDialog(_mActivity)
        if (show) {
            val titleView = TextView(_mActivity)
            titleView.gravity = Gravity.CENTER
            titleView.setText(R.string.profile_photo_tip)
            val horizontalPadding = QMUIDisplayHelper.dp2px(_mActivity, 25)
            val verticalPadding = QMUIDisplayHelper.dp2px(_mActivity, 15)
            titleView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            titleView.setTextColor(Color.parseColor("#858585"))
            titleView.textSize = 14f
            actionSheetDialog.setTitleView(titleView)
        }
        actionSheetDialog
                .setCancelButtonTitle("Cancel")
                .addItems(getString(R.string.set_as_profile_photo), getString(R.string.delete_photo))
                .setCancelableOnTouchMenuOutside(true)
                .setItemClickListener(object : ActionSheetDialog.MenuItemClickListener {
                    override fun onItemClick(position: Int) {
                        // The indices follow the addItems order: 0 sets the profile photo, 1
                        // deletes.
                        when (position) {
                            0 -> {
                                setProfilePhoto(actionPhotoId)
                            }
                            1 -> {
                                deletePhoto(actionPhotoId, show)
                            }
                        }
                    }
                }).showMenu()
    }

    /**
     * Builds and shows a dialog, so it must be called on the main thread.
     */
    @UiThread
    private fun showVerifyPhotosDialog() {
        KQMUIDialog.KMessageDialogBuilder(_mActivity)
                .setTitle(R.string.verify_your_photo_now)
                .setMessage(R.string.verify_your_photo_is_easy)
                .addAction("Later", KQMUIDialogAction.ActionListener { dialog, index -> dialog.dismiss() })
                .addAction(R.string.verify_now, KQMUIDialogAction.ActionListener { dialog, index ->
                    dialog.dismiss()
                    // Opens verification on top of this fragment; Later only closes the dialog.
                    start(VerificationFragment())
                })
                .show()
    }

    /**
     * Only non-null arguments replace the current lists. With both null, nothing changes.
     */
    private fun fillDefaultImage(private_photos: MutableList<PhotoBean>? = null, public_photos: MutableList<PhotoBean>? = null) {
        private_photos?.let {
            privateDatas = it
        }

        public_photos?.let {
            publicDatas = it
        }
    }

    /**
     * Removes a photo on the server, then mirrors the removal locally in the list chosen by
     * deletePublic.
     */
    private fun deletePhoto(photoId: String?, show: Boolean) {
        // A null id returns before the loading dialog is shown, so there is nothing to dismiss.
        if (photoId == null) return
        showLoadingDialog()
        requestCallAndAddStack(RestClient.getInstance().removePhoto(photoId), object : CustomCallBack() {
            override fun onSuccess(call: Call<String>, respone: String) {
                // deletePublic is read when the response arrives, so it must still name the list
                // the tapped photo came from.
                if (deletePublic) {
                    for (bean in publicDatas) {
                        if (bean.photo_id == photoId) {
                            publicDatas.remove(bean)
                            // Leaving the loop right after remove keeps the iterator from
                            // advancing over a list that was just changed, which would throw
                            // ConcurrentModificationException.
                            break
                        }
                    }
                    val userData = userDataManager.userData
                    userData.public_photos = publicDatas
                    // Deleting the profile photo of a verified user puts the status back to
                    // waiting for verification.
                    if (show) {
                        userData.photo_verified_status = AppConstant.verifyStatusWaitingVerify
                    }
                    // Saves the changed user data before the UI event is posted.
                    userDataManager.update()
                    publicPhotosAdapter.setGridData(publicDatas)
                    RxBus.get().post(UpdateMineUIEvent())
                } else {
                    for (bean in privateDatas) {
                        if (bean.photo_id == photoId) {
                            privateDatas.remove(bean)
                            break
                        }
                    }
                    val userData = userDataManager.userData
                    userData.private_photos = privateDatas
                    if (show) {
                        userData.photo_verified_status = AppConstant.verifyStatusWaitingVerify
                    }
                    userDataManager.update()

                    RxBus.get().post(UpdateMineUIEvent())
                    privatePhotosAdapter.setGridData(privateDatas)
                }
            }

            override fun onError(code: Int, message: String) {
                // On error the local lists are left unchanged. onFinish still closes the loading
                // dialog.
                toast(message)
            }

            override fun onFinish(call: Call<String>) {
                super.onFinish(call)
                dismissLoadingDialog()
            }
        })
    }

    /**
     * Moves a public photo to slot 0 once the server accepts it as the profile photo.
     */
    private fun setProfilePhoto(photoId: String?) {
        if (photoId == null) return
        showLoadingDialog()
        requestCallAndAddStack(RestClient.getInstance().setProfilePhoto(photoId), object : CustomCallBack() {
            override fun onSuccess(call: Call<String>, respone: String) {
                var count = 0
                val data = publicDatas
                var position: Int? = null
                // Finds the photo's index. For ids [a, b, c] and photoId c, the loop leaves
                // position at 2.
                for (bean in data) {
                    if (bean.photo_id == photoId) {
                        position = count
                        break
                    }
                    count++
                }
                // If the id is not found, nothing changes locally even though the server call
                // succeeded.
                if (position != null) {
                    val element = data[position]
                    data.removeAt(position)
                    // Continuing the example: removeAt(2) leaves [a, b], and add(0, c) gives [c,
                    // a, b].
                    data.add(0, element)

                    val userData = userDataManager.userData
                    // Changing the profile photo of a verified user resets the status to waiting
                    // for verification.
                    if (userData.photo_verified_status == AppConstant.verifyStatusVerified) {
                        userData.photo_verified_status = AppConstant.verifyStatusWaitingVerify
                    }
                    userData.public_photos = data
                    userDataManager.update()
                    RxBus.get().post(UpdateMineUIEvent())
                    publicPhotosAdapter.setGridData(data)
                }
            }

            override fun onError(code: Int, message: String) {
                toast(message)
            }

            override fun onFinish(call: Call<String>) {
                super.onFinish(call)
                dismissLoadingDialog()
            }
        })
    }

    /**
     * Uploads a file to take the place of the photo with the given id, then writes the server's
     * photo into slot 0 of the chosen list. A null filepath does nothing.
     */
    internal fun replacePhoto(isPublic: Boolean, id: String, filepath: String?) {
        filepath?.let {
            val file = File(filepath)
            showLoadingDialog()
            val call = RestClient.getInstance().replacePhoto(id, file)
            call.enqueue(object : CustomCallBack() {
                override fun onSuccess(call: Call<String>, respone: String) {
                    // The response body is JSON whose "picture" value is parsed as the new
                    // PhotoBean.
                    val bean = JSON.parseObject(JSON.parseObject(respone).getString("picture"), PhotoBean::class.java)
                    if (!bean.icon.isNullOrEmpty()) {
                        // Evicts each non-empty URL from Fresco's cache, so a replacement served
                        // under the same URL is fetched again instead of the old image being
                        // shown.
                        Fresco.getImagePipeline().evictFromCache(Uri.parse(bean.icon))
                    }
                    if (!bean.photo.isNullOrEmpty()) {
                        Fresco.getImagePipeline().evictFromCache(Uri.parse(bean.photo))
                    }
                    if (!bean.picture.isNullOrEmpty()) {
                        Fresco.getImagePipeline().evictFromCache(Uri.parse(bean.picture))
                    }

                    val userData = userDataManager.userData
                    if (isPublic) {
                        if (userData.public_photos == null) {
                            userData.public_photos = mutableListOf()
                        }
                        // Slot 0 is overwritten, not inserted, so the list keeps its size.
                        userData.public_photos[0] = bean
                        userDataManager.update()
                        // publicDatas is pointed at the list held by the user data, so later edits
                        // to it also reach that list.
                        publicDatas = userData.public_photos as MutableList<PhotoBean>
                        publicPhotosAdapter.setGridData(publicDatas)
                    } else {
                        if (userData.private_photos == null) {
                            userData.private_photos = mutableListOf()
                        }
                        userData.private_photos[0] = bean
                        userDataManager.update()
                        privateDatas = userData.private_photos as MutableList<PhotoBean>
                        privatePhotosAdapter.setGridData(privateDatas)
                    }
                    RxBus.get().post(UpdateMineUIEvent())
                }

                override fun onError(code: Int, message: String) {
                    toast(message)
                }

                override fun onFinish(call: Call<String>) {
                    super.onFinish(call)
                    dismissLoadingDialog()
                }
            })
            // The call is enqueued directly and then registered with addCallStack, while the other
            // requests go through requestCallAndAddStack.
            addCallStack(call)
        }
    }
}
