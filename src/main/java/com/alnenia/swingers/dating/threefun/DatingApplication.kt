/*
 * Sets up the app process. attachBaseContext installs MultiDex first. Then onCreate, only in the
 * main process, sets up screen scaling, crash reporting, fragment navigation, logging, image
 * loading, the local database, foreground tracking, JSON defaults and analytics, in that fixed
 * order. Each init helper writes global library state that later code relies on. onLowMemory frees
 * the image memory caches, and the companion holds two process-wide flags.
 */
package com.alnenia.swingers.dating.threefun

import android.content.Context
import android.graphics.Bitmap
import android.support.multidex.MultiDex
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory
import com.facebook.imagepipeline.cache.MemoryCacheParams
import com.flurry.android.FlurryAgent
import com.quavimex.android.app.App
import com.quavimex.android.app.ForegroundCallbacks
import com.quavimex.android.cache.CacheManager
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.tencent.bugly.crashreport.CrashReport
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.realm.ThreeFunModule
import io.realm.Realm
import io.realm.RealmConfiguration
import me.yokeyword.fragmentation.Fragmentation
import okhttp3.OkHttpClient

class DatingApplication : App() {

    override fun onCreate() {
        super.onCreate()

        // onCreate runs in every process of the app, so this guard keeps these one-time library
        // setups to the main process alone.
        if (isMainProcess) {
            // 初始化屏幕适配
            ScreenAdaptation(this, 720f, 1280).register()
            // 初始化bugly
            CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
            CrashReport.setIsDevelopmentDevice(this, false)
            // 初始化fragmentation
            initFragmentation()
            // 初始化logger
            initLogger()
            // 初始化fresco
            initFresco()
            // 初始化realm
            initRealm()
            // 初始化前后台切换
            ForegroundCallbacks.init(this)
            // fastJson
            initFastJson()
            // 数据统计
            initFlurry()
        }
    }

    /**
     * Sets up Fresco on top of OkHttp with a 40 MiB (41,943,040-byte) disk cache in the app's
     * image cache directory. It decodes bitmaps as RGB_565, which takes 2 bytes per pixel instead
     * of 4.
     */
    private fun initFresco() {
        val maxCacheSize = (Runtime.getRuntime().maxMemory() / 4).toInt()
        val mainDiskCacheConfig = DiskCacheConfig
                .newBuilder(this)
                .setBaseDirectoryPath(CacheManager.getInstance().imageCache.directory)
                .setMaxCacheSize(40 * 1024 * 1024L)
                .build()
        val config = OkHttpImagePipelineConfigFactory.newBuilder(this, OkHttpClient.Builder().build())
                .setDownsampleEnabled(true)
                .setMainDiskCacheConfig(mainDiskCacheConfig)
                .setBitmapsConfig(Bitmap.Config.RGB_565)
                .setBitmapMemoryCacheParamsSupplier {
                    // A quarter of the heap limit caps both the decoded-bitmap cache and its
                    // eviction queue in bytes, so a 256 MB limit gives 64 MB each.
                    // Integer.MAX_VALUE leaves the entry counts and the size of a single entry
                    // unbounded.
                    MemoryCacheParams(
                            maxCacheSize,
                            Integer.MAX_VALUE,
                            maxCacheSize,
                            Integer.MAX_VALUE,
                            Integer.MAX_VALUE
                    )
                }
                .build()
        Fresco.initialize(App.getInstance(), config)
    }

    /**
     * Builds one bitmask from the serializer flags and assigns it as fastjson's global default,
     * which replaces the previous defaults instead of adding to them. Any serialization without
     * explicit features then writes null strings as "", numbers as 0, booleans as false and lists
     * as [], with fields in sorted order.
     */
    private fun initFastJson() {
        var features = 0
        features = features or SerializerFeature.QuoteFieldNames.mask
        features = features or SerializerFeature.SkipTransientField.mask
        features = features or SerializerFeature.WriteEnumUsingToString.mask
        features = features or SerializerFeature.SortField.mask
        features = features or SerializerFeature.WriteNullListAsEmpty.mask
        features = features or SerializerFeature.WriteNullStringAsEmpty.mask
        features = features or SerializerFeature.WriteNullNumberAsZero.mask
        features = features or SerializerFeature.WriteNullBooleanAsFalse.mask
        JSON.DEFAULT_GENERATE_FEATURE = features
    }

    /**
     * Flurry also captures uncaught exceptions. A session continues only if the app comes back
     * within 10 ms of leaving it.
     */
    private fun initFlurry() {
        FlurryAgent.Builder()
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10)
                .withLogEnabled(false)
                .withLogLevel(Log.VERBOSE)
                .build(this, AppConstant.FLURRY_API_KEY)
    }

    private fun initLogger() {
        val formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)
                .methodCount(1)
                .build()
        // isLoggable always returns false, so every Logger call is dropped and the format settings
        // have no visible effect.
        Logger.addLogAdapter(object : AndroidLogAdapter(formatStrategy) {
            override fun isLoggable(priority: Int, tag: String?): Boolean {
                return false
            }
        })
    }

    private fun initFragmentation() {
        Fragmentation.builder()
                .stackViewMode(2)
                .debug(false)
                .install()
    }

    /**
     * Realm.init must run before RealmConfiguration.Builder is created. With
     * deleteRealmIfMigrationNeeded, a stored schema that would need a migration to reach
     * REALM_VERSION is deleted along with its data.
     */
    private fun initRealm() {
        Realm.init(this)
        val realmConfiguration = RealmConfiguration.Builder()
                .name(AppConstant.REALM_NAME)
                .schemaVersion(AppConstant.REALM_VERSION)
                .modules(ThreeFunModule())
                .deleteRealmIfMigrationNeeded()
                .build()
        Realm.setDefaultConfiguration(realmConfiguration)
    }

    /**
     * Only the in-memory image caches are cleared; the disk cache is kept.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        Fresco.getImagePipeline().clearMemoryCaches()
    }

    /**
     * MultiDex.install runs here, before onCreate, so that classes in secondary dex files can load
     * on Android versions without native multidex.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    /**
     * These process-wide flags are shared between screens and return to these starting values
     * whenever the process restarts.
     */
    companion object {

        var showPassCode = false

        var showUpdateDialog = true

    }

}
