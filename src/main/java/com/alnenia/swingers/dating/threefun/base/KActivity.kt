/*
 * A base activity that the app's other screens extend. It registers itself with ActivitysManager
 * when created and removes itself on finish, on destroy, or in onStop once the activity is
 * destroyed. It collects Retrofit calls in a stack and cancels them at those same points. It keeps
 * one lazily created loading dialog and wires the QMUITopBar back button to finish(). It also
 * opens and closes Flurry sessions in onStart and onStop. MainActivity, ImageBrowserActivity and
 * SplashActivity also get custom enter and back transition animations.
 */
package com.alnenia.swingers.dating.threefun.base

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.view.View
import com.flurry.android.FlurryAgent
import com.quavimex.android.app.UserDataManager
import com.quavimex.android.dialog.LoadingDialog
import com.quavimex.dating.base.BaseActivity
import com.qmuiteam.qmui.widget.QMUITopBar
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.activitys.SplashActivity
import com.alnenia.swingers.dating.threefun.business.imagebrower.ImageBrowserActivity
import com.alnenia.swingers.dating.threefun.extension.hideKeyboardForCurrentFocus
import com.alnenia.swingers.dating.threefun.manager.ActivitysManager
import retrofit2.Call
import java.util.Stack

abstract class KActivity : BaseActivity() {

    /**
     * Defaults to the shared singleton, and only subclasses can replace it through the protected
     * setter.
     */
    var userDataManager: UserDataManager = UserDataManager.getInstance()
        protected set

    /**
     * Holds the requests registered through addCallStack; destAllCall cancels and clears them.
     */
    private val callStacks = Stack<Call<*>>()
    /**
     * Created on the first showLoadingDialog call and reused after that, so the activity holds at
     * most one loading dialog.
     */
    private var loadingDialog: Dialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only these three activities use the custom enter animation, and finish plays the
        // matching back animation for them.
        if (this is MainActivity || this is ImageBrowserActivity || this is SplashActivity) {
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit)
        }
        ActivitysManager.getInstance().addActivity(this)
    }

    /**
     * Adds a left button that finishes the activity: the given drawable when imgResId is non-null,
     * otherwise the standard back arrow. It then sets a bold title, and does nothing if
     * R.id.topbar is absent or is not a QMUITopBar.
     */
    fun initTopbar(title: String, @DrawableRes imgResId: Int? = null) {
        val topbarView = findViewById<View>(R.id.topbar)
        if (topbarView != null && topbarView is QMUITopBar) {
            if (imgResId !== null) {
                topbarView.addLeftImageButton(imgResId, R.id.topbar_leftimage)
                    .setOnClickListener { finish() }
            } else {
                topbarView.addLeftBackImageButton().setOnClickListener { finish() }
            }
            topbarView.setTitle(title).apply { typeface = Typeface.DEFAULT_BOLD }
        }
    }

    /**
     * Behaves like the String overload, but reads the title from a string resource.
     */
    fun initTopbar(@StringRes titleRes: Int, @DrawableRes imgResId: Int? = null) {
        val topbarView = findViewById<View>(R.id.topbar)
        if (topbarView != null && topbarView is QMUITopBar) {
            if (imgResId !== null) {
                topbarView.addLeftImageButton(imgResId, R.id.topbar_leftimage)
                    .setOnClickListener { finish() }
            } else {
                topbarView.addLeftBackImageButton().setOnClickListener { finish() }
            }
            topbarView.setTitle(titleRes).apply { typeface = Typeface.DEFAULT_BOLD }
        }
    }

    /**
     * Reuses the cached dialog, or creates one, caches it and attaches the dismiss listener. It
     * shows the dialog and hides the soft keyboard only while the activity is not finishing and
     * the dialog is not already showing.
     */
    fun showLoadingDialog() {
        val loadingDialog = loadingDialog
            ?: LoadingDialog(this).apply {
                this@KActivity.loadingDialog = this
                setOnDismissListener(dialogOnDismissListener)
            }
        if (!isFinishing && !loadingDialog.isShowing) {
            loadingDialog.show()
            hideKeyboardForCurrentFocus()
        }
    }


    /**
     * Dismisses only a dialog that exists and is showing while the activity is not finishing; any
     * exception is printed rather than thrown.
     */
    fun dismissLoadingDialog() {
        try {
            val dialog = loadingDialog
            if (dialog != null && !isFinishing && dialog.isShowing) {
                loadingDialog?.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a new listener on each access. When the host is MainActivity, closing the dialog
     * restores its previous system UI visibility; on other activities it does nothing.
     */
    val dialogOnDismissListener: DialogInterface.OnDismissListener?
        get() = DialogInterface.OnDismissListener { dialog: DialogInterface? ->
            if (this is MainActivity) {
                this.backLastSystemUiVisibility()
            }
        }


    override fun onStart() {
        super.onStart()
        try {
            // Any exception from Flurry is printed, so it does not escape onStart.
            FlurryAgent.onStartSession(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onStop() {
        super.onStop()
        // Cancels calls and unregisters here only when activityIsDestroyed() is true; otherwise
        // finish or onDestroy does that work.
        if (activityIsDestroyed()) {
            destAllCall()
            ActivitysManager.getInstance().removeActivity(this)
        }
        try {
            FlurryAgent.onEndSession(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Callers enqueue a request and then register it here, so it is cancelled when the activity
     * goes away.
     */
    fun addCallStack(requestCall: Call<*>) {
        callStacks.add(requestCall)
    }

    /**
     * Cancels each call that is not already cancelled, then empties the stack; if cancel throws,
     * the exception is printed and the stack is left as it was.
     */
    fun destAllCall() {
        try {
            callStacks.forEach { if (!it.isCanceled) it.cancel() }
            callStacks.clear()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Pending requests are cancelled before closing. The transition override comes after
     * super.finish() so it applies to this exit.
     */
    override fun finish() {
        destAllCall()
        super.finish()
        ActivitysManager.getInstance().removeActivity(this)
        if (this is MainActivity || this is ImageBrowserActivity || this is SplashActivity) {
            overridePendingTransition(R.anim.back_enter, R.anim.back_exit)
        }
    }

    /**
     * Cancels requests, dismisses the cached dialog if there is one, and unregisters before the
     * base class is destroyed.
     */
    override fun onDestroy() {
        destAllCall()
        loadingDialog?.dismiss()
        ActivitysManager.getInstance().removeActivity(this)
        super.onDestroy()
    }
}
