/*
 * Registers a lifecycle callback that rewrites each activity's display metrics from the
 * application's screen width as that activity is created, so register has to run before the first
 * activity it should cover.
 */
package com.alnenia.swingers.dating.threefun

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Scales each activity's density so that the design width (in design pixels at 2x) fills the
 * screen width; heights follow the same scale.
 */
class ScreenAdaptation(private val application: Application, private val designWidth: Float, designHeight: Int) {

    fun register() {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = adapt(activity)
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun adapt(activity: Activity) {
        val appMetrics = application.resources.displayMetrics
        // Width in pixels over half the design width: a 1080 px screen with designWidth 750 gives
        // 1080 / 375 = 2.88. scaledDensity keeps the system's font-scale ratio, and densityDpi
        // truncates 160 * 2.88 = 460.8 to 460.
        val density = appMetrics.widthPixels / (designWidth / 2)
        val scaledDensity = density * (appMetrics.scaledDensity / appMetrics.density)
        activity.resources.displayMetrics.apply {
            this.density = density
            this.scaledDensity = scaledDensity
            densityDpi = (160 * density).toInt()
        }
    }
}
