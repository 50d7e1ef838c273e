/*
 * A base fragment built on Fragmentation's BaseFragment. When its view is created and each time it
 * becomes visible, it tells a MainActivity host whether to show system UI, based on the fragment's
 * concrete type. It pads an optional header below the status bar and builds QMUITopBar titles and
 * buttons; titles are bold and shrink after layout until they fit. Loading-dialog requests go to
 * the host only when it is a KActivity. Retrofit calls registered here are cancelled in
 * onDestroyView and in finish.
 */
package com.alnenia.swingers.dating.threefun.base

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import com.quavimex.android.app.UserDataManager
import com.quavimex.android.utils.AndroidVersionUtil
import com.quavimex.dating.base.BaseFragment
import com.orhanobut.logger.Logger
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.QMUITopBar
import com.tbruyelle.rxpermissions2.RxPermissions
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.base.kotterknife.bindOptionalView
import com.alnenia.swingers.dating.threefun.business.home.HomeFragment
import com.alnenia.swingers.dating.threefun.business.home.childfragment.MatchesFragment
import com.alnenia.swingers.dating.threefun.business.home.childfragment.MineFragment
import com.alnenia.swingers.dating.threefun.business.match.MatcherUserFragment
import com.alnenia.swingers.dating.threefun.business.profile.fragment.UserProfileFragment
import com.alnenia.swingers.dating.threefun.extension.hideKeyboardForCurrentFocus
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator
import me.yokeyword.fragmentation.anim.FragmentAnimator
import retrofit2.Call
import java.util.Stack

abstract class KFragment : BaseFragment() {

    var userDataManager: UserDataManager = UserDataManager.getInstance()
        protected set

    /**
     * These bindings are optional, so each is null when the layout lacks that id, and every use
     * checks for null first.
     */
    private val headerview by bindOptionalView<ViewGroup>(R.id.headerview)
    private val topbar by bindOptionalView<QMUITopBar>(R.id.topbar)

    /**
     * Requests registered through addCallStack or requestCallAndAddStack are kept here until
     * destAllCall cancels them.
     */
    private val callStacks = Stack<Call<*>>()


    /**
     * In MainActivity this hides system UI for UserProfileFragment, MatchesFragment and
     * MineFragment and shows it for every other fragment. For any other host the safe cast skips
     * the call.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        _mActivity?.let {
            val isShow =
                !(this is UserProfileFragment||this is MatchesFragment||this is MineFragment)
            (it as? MainActivity)?.showSystemUiVisibility(isShow)
        }

        setStatusBarPadding()
        super.onViewCreated(view, savedInstanceState)

    }

    /**
     * Repeats the system UI choice whenever the fragment becomes visible again, but skips
     * HomeFragment. Unlike onViewCreated, it also hides system UI for MatcherUserFragment.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()

        if (this !is HomeFragment) {
            Logger.d("onSupportVisible==>%s", this.javaClass.simpleName)
            _mActivity?.let {
                val isShow =
                    !(this is UserProfileFragment || this is MatchesFragment || this is MineFragment||this is MatcherUserFragment)
                (it as? MainActivity)?.showSystemUiVisibility(isShow)
            }
        }

    }


    /**
     * When supportTranslucent() is true, sets the header's top padding to the status bar height
     * and keeps its other paddings, so the header content sits below the status bar.
     */
    private fun setStatusBarPadding() {
        if (AndroidVersionUtil.supportTranslucent()) {
            headerview?.setPadding(
                headerview!!.paddingLeft,
                QMUIStatusBarHelper.getStatusbarHeight(_mActivity),
                headerview!!.paddingRight,
                headerview!!.paddingBottom
            )
        }

    }


    /**
     * Sets a bold title that shrinks to fit and turns the bottom divider on or off, without adding
     * a left button.
     */
    fun initTitleTopbar(@StringRes titleRes: Int, hasDivider: Boolean = true) {
        if (topbar !== null && topbar is QMUITopBar) {
            val view = topbar as QMUITopBar
            val title = getString(titleRes)
            setTitle(view, title)
            view.setBackgroundDividerEnabled(hasDivider)
        }
    }

    /**
     * The left button runs func when one is given and otherwise calls finish(). Because
     * func?.invoke() returns a non-null Unit, finish() runs only when func is null.
     */
    fun initTopbar(@StringRes titleRes: Int, @DrawableRes imgResId: Int? = null, func: (() -> Unit)? = null) {
        if (topbar !== null && topbar is QMUITopBar) {
            val view = topbar as QMUITopBar
            if (imgResId !== null) {
                view.addLeftImageButton(imgResId, R.id.topbar_leftimage)
                    .setOnClickListener { func?.invoke() ?: finish() }
            } else {
                view.addLeftBackImageButton().setOnClickListener { func?.invoke() ?: finish() }
            }
            val title = getString(titleRes)

            setTitle(view, title)
        }
    }

    /**
     * The back arrow always calls finish(), while the right image button runs fuc.
     */
    fun initTopbarAndRightImage(
        @StringRes titleRes: Int,
        @DrawableRes imgResId: Int,
        fuc: () -> Unit
    ) {
        if (topbar !== null && topbar is QMUITopBar) {
            val view = topbar as QMUITopBar
            view.addLeftBackImageButton().setOnClickListener { finish() }
            view.addRightImageButton(imgResId, R.id.topbar_rightimage).setOnClickListener {
                kotlin.run { fuc.invoke() }
            }
            val title = getString(titleRes)

            setTitle(view, title)
        }
    }

    /**
     * The title's width is known only after layout. A global layout listener therefore waits for a
     * non-zero measured size, removes itself so it runs once, and then shrinks the text.
     */
    fun setTitle(topbar: QMUITopBar, title: String) {
        val titleView = topbar.setTitle(title).apply { typeface = Typeface.DEFAULT_BOLD }
        titleView.viewTreeObserver.addOnGlobalLayoutListener(object :ViewTreeObserver.OnGlobalLayoutListener{
            @SuppressLint("NewApi")
            override fun onGlobalLayout() {
                if (titleView.measuredWidth >0&&titleView.measuredHeight>0){
                    // removeOnGlobalLayoutListener is available from API 16; older versions only
                    // have removeGlobalOnLayoutListener.
                    if (AndroidVersionUtil.HAS_SDKVERSION_16) {
                        titleView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    } else {
                        titleView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                    // Shrink the title text until it fits the title view
                    if (titleView.width>0){
                        // Each pass lowers the text size by one pixel and measures the title again
                        // with the updated paint. For example, a 48px title measuring 320px in a
                        // 300px view keeps shrinking until it measures at most 300px.
                        while (titleView.width < titleView.paint.measureText(title)){
                            val textSize = titleView.textSize- 1;
                            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        }
                    }
                }
            }
        })
    }

    private fun setSystemUiStatus(rootView: View) {
        rootView.run {
            val isShowSystemUi = _mActivity is MainActivity
        }

    }

    fun toast(@StringRes resId: Int) {
        toast(getString(resId))
    }

    /**
     * A null message shows no toast.
     */
    fun toast(msg: String?) {
        if (msg != null) {
            Toast.makeText(_mActivity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Cancels pending requests when the view is torn down, so no registered request outlives the
     * view.
     */
    override fun onDestroyView() {
        destAllCall()
        super.onDestroyView()
    }


    /**
     * Cancels this fragment's requests, then passes the back press to the host activity and hides
     * the keyboard.
     */
    fun finish() {
        destAllCall()
        _mActivity.onBackPressed()
        _mActivity.hideKeyboardForCurrentFocus()
    }

    /**
     * Passes the call on only when the host is a KActivity; for any other host it does nothing.
     */
    fun dismissLoadingDialog() {
        when (_mActivity) {
            is KActivity -> (_mActivity as? KActivity)?.dismissLoadingDialog()
        }
    }

    fun showLoadingDialog() {
        when (_mActivity) {
            is KActivity -> (_mActivity as? KActivity)?.showLoadingDialog()
        }
    }


    /**
     * Enqueues the request first, then registers it so destAllCall can cancel it.
     */
    fun requestCallAndAddStack(requestCall: Call<String>, callback: CustomCallBack) {
        requestCall.enqueue(callback)
        addCallStack(requestCall)
    }

    /**
     * The host must be MainActivity; for any other host the cast throws a ClassCastException.
     */
    val rxPermissions: RxPermissions get() = (_mActivity as MainActivity).rxPermissions


    fun addCallStack(requestCall: Call<*>) {
        callStacks.add(requestCall)
    }


    /**
     * Cancels each call that is not already cancelled, then clears the stack; an exception is
     * printed and leaves the stack uncleared.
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
     * Fragment transitions use horizontal slide animations.
     */
    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultHorizontalAnimator()
    }

}
