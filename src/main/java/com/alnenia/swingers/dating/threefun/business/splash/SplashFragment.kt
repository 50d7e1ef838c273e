/*
 * Splash screen that waits 1.5 seconds, then opens the home screen for a logged-in user or reveals
 * fading login and sign-up buttons. init hides both buttons and starts a timer that calls skip on
 * the main thread. onDestroyView disposes that timer so skip cannot run against views that no
 * longer exist.
 */
package com.alnenia.swingers.dating.threefun.business.splash

import android.os.Bundle

import com.quavimex.android.extension.fadeIn
import com.quavimex.android.extension.setVisible
import com.quavimex.android.utils.MD5Util
import com.orhanobut.logger.Logger
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.base.Installation
import com.alnenia.swingers.dating.threefun.base.KFragment

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.fragment_splash.*

import java.util.concurrent.TimeUnit

class SplashFragment : KFragment() {
    private var disposable: Disposable? = null
    override fun init(savedInstanceState: Bundle?) {
        val deviceId = Installation.id(_mActivity)
        val name = "${deviceId}13000000000[WAPP]"
        Logger.d(name)
        val md5 = MD5Util.get32MD53String(name)
        Logger.d(md5)
        // Both buttons start hidden so nothing can be tapped during the delay.
        signup.setVisible(false)
        login.setVisible(false)
        disposable = Single.timer(1500L,TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _ ->
                    skip()
                }
    }

    private fun skip() {
        if(userDataManager.isLogin()){
            MainActivity.goHome(_mActivity)
        }else{
            // Listeners are attached only in the logged-out branch, after the delay, so the
            // buttons cannot navigate before they appear.
            login.setOnClickListener { start(LoginFragment.newInstance()) }
            signup.setOnClickListener { start(SignUpFragment.newInstance()) }
            // Alpha is zeroed before the buttons are made visible so they appear only through
            // fadeIn, without first flashing at full opacity.
            signup.alpha = 0f
            login.alpha = 0f
            signup.setVisible(true)
            login.setVisible(true)
            login.fadeIn()
            signup.fadeIn()
        }
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_splash
    }
    companion object {
        fun newInstance(): SplashFragment {
            val fragment = SplashFragment()
            val args = Bundle()
            fragment.setArguments(args)
            return fragment
        }
    }
}
