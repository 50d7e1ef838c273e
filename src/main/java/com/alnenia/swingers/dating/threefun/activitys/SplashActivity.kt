/*
 * Hosts SplashFragment in main_container and offers a static logout that returns the app to this
 * screen. logoutAccount clears the Facebook access token first. Unless SplashActivity is already
 * on top, it then clears the match filter preferences and restarts this activity in a cleared
 * task.
 */
package com.alnenia.swingers.dating.threefun.activitys

import android.content.Context
import android.content.Intent
import android.app.Activity
import android.os.Bundle
import com.facebook.AccessToken
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.base.KActivity
import com.alnenia.swingers.dating.threefun.business.splash.SplashFragment
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.edit
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference
import com.alnenia.swingers.dating.threefun.manager.ActivitysManager

class SplashActivity : KActivity() {

    companion object {

        fun logoutAccount(context: Context?) {

            AccessToken.setCurrentAccessToken(null)

            val instance = ActivitysManager.getInstance()
            // 顶层页面已是SplashActivity时不再跳转
            if (instance.topActivity is SplashActivity) return


            AppConstant.MATCHFILTERCONDITION.getSharedPreference().edit {
                clear()
            }
            context?.let {
                val intent = Intent(it, SplashActivity::class.java)
                if (it !is Activity) {
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                }
                // This assignment replaces the flags set just above; NEW_TASK with CLEAR_TASK
                // drops every activity in the task, leaving the splash screen as the only one.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                it.startActivity(intent)
            }
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        // After a restore the fragment manager already holds SplashFragment, so loading it only
        // when absent avoids a second copy.
        if (findFragment(SplashFragment::class.java) == null) {
            loadRootFragment(contextViewId, SplashFragment.newInstance())
        }
    }
    override fun getContextViewId(): Int {
        return R.id.main_container
    }
}
