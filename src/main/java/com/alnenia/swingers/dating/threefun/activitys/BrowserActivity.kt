/*
 * Shows a web page whose address arrives in the ARG_URL intent extra, and intentTo starts it. init
 * sets up the WebView and shows a loading view before loading the page. The inner client hides
 * that view and copies the page title into the top bar when a page finishes, or shows a retry
 * message when loading fails. An empty address closes the screen without loading anything.
 */
package com.alnenia.swingers.dating.threefun.activitys

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.quavimex.android.utils.AndroidVersionUtil
import com.qmuiteam.qmui.widget.QMUITopBar
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.base.KActivity
import com.alnenia.swingers.dating.threefun.base.kotterknife.bindView
import com.alnenia.swingers.dating.threefun.view.EmptyView

class BrowserActivity : KActivity() {

    private val webview: WebView by bindView(R.id.webview)
    private val emptyview: EmptyView by bindView(R.id.emptyview)

    var url = ""

    @SuppressLint("NewApi")
    override fun init(savedInstanceState: Bundle?) {
        // A missing extra becomes "", which makes the screen close further down.
        url = intent?.getStringExtra(ARG_URL) ?: ""

        initTopbar("")

        val webSettings = webview.settings
        webSettings.blockNetworkImage = false//解决图片不显示
        webSettings.useWideViewPort = true//如果只有setUserWideViewPort(true)，一些网页的正常显示不了，需要执行另一个函数。
        webSettings.loadWithOverviewMode = true//缩放至屏幕的大小
        // Pages always come from the network, never from the WebView cache.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        webSettings.javaScriptEnabled = true
        if (AndroidVersionUtil.HAS_SDKVERSION_21) {
            // 5.0 以上允许 https 页面加载 http 资源
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        webview.requestFocus()
        webSettings.allowFileAccess = false
        webview.setWebViewClient(webViewClient())


        // 清除WebView中的视图交互接口中的恶意接口
        webview.removeJavascriptInterface("searchBoxJavaBridge_")
        webview.removeJavascriptInterface("accessibility")
        webview.removeJavascriptInterface("accessibilityTraversal")

        emptyview.showLoadding()
        if (url.isEmpty())
            onBackPressed()
        else
            webview.loadUrl(url)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_browser
    }

    inner class webViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // The loading view stays visible until a page finishes. After a successful retry it is
            // hidden here again.
            emptyview?.visibility = View.GONE
            findViewById<QMUITopBar>(R.id.topbar).setTitle(view.title)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Any certificate error cancels the load, so that page is never shown.
            handler.cancel()
        }

        /**
         * This overload reports failures for any resource of the page, not just the main document.
         * So a single failed subresource also covers the page with the error view.
         */
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)

            emptyview?.apply {
                this.visibility = View.VISIBLE
                // Retry reloads the activity's url field, which is the address first requested,
                // not the request that failed.
                this.setEmptyMessage(R.string.network_error, R.string.try_again) {
                    this.showLoadding()
                    webview.loadUrl(url)
                }
            }
        }

    }

    companion object {

        val ARG_URL = "url"

        fun intentTo(context: Context, url: String) {
            val intent = Intent(context, BrowserActivity::class.java)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // startActivity throws.
            if (context !is Activity)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra(ARG_URL, url)
            context.startActivity(intent)
        }
    }

}
