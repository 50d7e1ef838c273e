/*
 * Full-screen photo browser for one user profile. intentTo packs the profile and a start position
 * into an Intent. init reads them back to build an ImageViewPagerAdapter, a page indicator and a
 * top bar whose title says whether the current photo is public or private. Taps and zoom gestures
 * reported by the adapter go to toggleAnim, which slides the header out or back and switches the
 * pager's system UI flags. showToolbar records which of the two states is shown.
 */
package com.alnenia.swingers.dating.threefun.business.imagebrower

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.FrameLayout
import com.quavimex.android.bean.profile.PhotoBean
import com.quavimex.android.widget.indicator.CircleIndicator
import com.quavimex.android.widget.viewpager.NoScrollViewPager
import com.qmuiteam.qmui.widget.QMUITopBar
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.api.bean.UserProfileBean
import com.alnenia.swingers.dating.threefun.base.KActivity
import com.alnenia.swingers.dating.threefun.business.imagebrower.adapter.ImageViewPagerAdapter
import com.alnenia.swingers.dating.threefun.extension.setStatusBarDarkMode

class ImageBrowserActivity : KActivity() {


    /**
     * True while the header is on screen. toggleAnim flips it and onScaleChange reads it.
     */
    private var showToolbar = true

    companion object {

        /**
         * Extra keys shared by intentTo and init; both sides must use these same strings.
         */
        val KEY_IMAGEINDEX = "image_index"
        val KEY_USERPROFILE = "user_profile"

        /**
         * Opens the image browser for the given profile at the given photo position.
         */
        fun intentTo(context: Context?, userProfileBean: UserProfileBean, position: Int) {
            // A null context starts nothing. Starting an activity from a non-Activity context
            // needs FLAG_ACTIVITY_NEW_TASK, hence the check.
            context?.run {
                val intent = Intent(context, ImageBrowserActivity::class.java)
                if (context !is Activity) {
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                intent.putExtra(KEY_USERPROFILE, userProfileBean)
                intent.putExtra(KEY_IMAGEINDEX, position)
                context.startActivity(intent)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_image_browser
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarDarkMode(true)
        initTopbar("")
        // The index defaults to 0 when absent. The profile extra has no default, so a missing one
        // makes the cast throw.
        val index = intent.getIntExtra(KEY_IMAGEINDEX, 0)
        val userProfileBean = intent.getSerializableExtra(KEY_USERPROFILE) as UserProfileBean
        val adapter = ImageViewPagerAdapter(this, userProfileBean)
        adapter.setOnImageBrowserViewListener(object : ImageViewPagerAdapter.OnImageBrowserViewListener {
            override fun onTapClick(v: View, position: Int, photoBean: PhotoBean) {
                toggleAnim()
            }

            override fun onScaleChange(focusX: Float, focusY: Float) {
                // Zooming only ever hides the header; bringing it back takes a tap.
                if (showToolbar) {
                    toggleAnim()
                }
            }

        })
        findViewById<NoScrollViewPager>(R.id.viewpager).adapter = adapter
        findViewById<CircleIndicator>(R.id.circleindicator).setViewPager(findViewById(R.id.viewpager))
        // The indicator is shown only when there is more than one page.
        findViewById<CircleIndicator>(R.id.circleindicator).visibility = if (adapter.count == 1) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // Pager positions below the public photo count are titled Public and the rest Private. For
        // example, with 3 public photos position 2 gives Public and position 3 gives Private. With
        // no public photos every page is Private.
        val publicMaxPosition = userProfileBean.public_photos?.size ?: 0
        findViewById<NoScrollViewPager>(R.id.viewpager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (publicMaxPosition > 0) {
                    if (position < publicMaxPosition) {
                        findViewById<QMUITopBar>(R.id.topbar).setTitle("Public")
                    } else {
                        findViewById<QMUITopBar>(R.id.topbar).setTitle("Private")
                    }
                } else {
                    findViewById<QMUITopBar>(R.id.topbar).setTitle("Private")
                }
            }
        })

        // The title is also set directly below because setting currentItem to the page already
        // shown, such as index 0, does not fire onPageSelected.
        findViewById<NoScrollViewPager>(R.id.viewpager).currentItem = index
        if (publicMaxPosition > 0) {
            if (index < publicMaxPosition) {
                findViewById<QMUITopBar>(R.id.topbar).setTitle("Public")
            } else {
                findViewById<QMUITopBar>(R.id.topbar).setTitle("Private")
            }
        } else {
            findViewById<QMUITopBar>(R.id.topbar).setTitle("Private")
        }
    }

    private fun toggleAnim() {
        findViewById<FrameLayout>(R.id.headerview)?.let {
            //先取消正在进行的动画
            ViewCompat.animate(it)?.cancel()
            if (showToolbar) {
                showToolbar = false
                //顶部向上滑出
                findViewById<NoScrollViewPager>(R.id.viewpager).systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                // Moving up by its own height puts the header just above the top edge. Translating
                // back to 0 restores it.
                ViewCompat.animate(it).translationY(-it.height.toFloat())
                    .setDuration(300)
                    .start()
            } else {
                showToolbar = true
                //顶部向下滑入
                findViewById<NoScrollViewPager>(R.id.viewpager).systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                ViewCompat.animate(it).translationY(0f)
                    .setDuration(300)
                    .start()
            }
        }
    }
}
