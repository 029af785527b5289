/*
 * Shows a web page inside the app with a title bar, reload, close, back and forward buttons and a
 * pull-to-refresh layout. onCreate reads the start URL, title and flags from saved state or the
 * launching intent, sets up the WebView and its two clients, then loads the start URL with the
 * account uuid added as a query parameter and, for the start page's host, as a header.
 * MyWebViewClient sends every http(s) navigation back through loadUrl with those headers and hands
 * other schemes to the system. Both clients keep the title, progress bar and button states in
 * step, and currentUrl is shared state that reload and refresh load and the progress callback
 * updates.
 */
package com.jalrolix.mochasdknew.ui.webview

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseChatActivity

class WebViewActivity : BaseChatActivity() {
    private var canRefresh = false
    private var mWebChromeClient: MyWebChromeClient? = null
    private var webTitle: String? = null
    /**
     * Address that reload and pull-to-refresh load: it starts as homeUrl plus the uuid query and
     * is replaced by the WebView's own url once progress reaches 80.
     */
    private var currentUrl: String? = null
    /**
     * Start URL from the ms_key_url extra, and the only address saved across recreation, so a
     * restored activity starts over from it rather than from the last page.
     */
    private var parentUrl: String? = null
    /**
     * When true, the progress bar stays hidden at every progress value.
     */
    private var isWebViewFullscreen = false
    private var canUpdateTitle = false
    private var type = 0
    private var showConfirmBack = false

    @SuppressLint("SetJavaScriptEnabled")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ms_activity_webview_xg)
        // initData must run first because it fills parentUrl and webTitle, which initViewComponent
        // reads; initWebView attaches the clients before initViewComponent issues the first load.
        initData(savedInstanceState)
        initWebView()
        initViewComponent()
        initOnClickListener()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // On restore, initData reads the type and refresh flag too, but they are not written here,
        // so they fall back to their defaults; webTitle is not kept either, so the title bar then
        // shows URLs.
        outState.putString("ms_key_url", parentUrl)
        outState.putBoolean("KEY_FULL_SCREEN", isWebViewFullscreen)
        super.onSaveInstanceState(outState)
    }

    /**
     * Steps back through the page history first; only when there is no earlier entry does the
     * activity close, and the button states are refreshed on both paths.
     */
    public override fun onBackPressed() {
        if (findViewById<View?>(R.id.webView) != null) {
            val webView = findViewById<WebView>(R.id.webView)
            if (webView.canGoBack()) {
                webView.goBack()
                handlerButtonBack()
                handlerButtonForward()
                return
            }
        }
        if (showConfirmBack) finish()
        else super.onBackPressed()
        handlerButtonBack()
        handlerButtonForward()
    }

    /**
     * Falls back to a fixed default address when no start URL was given, so there is always
     * something to load.
     */
    private val homeUrl get() = if (TextUtils.isEmpty(parentUrl)) "https://portal.example" else parentUrl

    /** The account's uuid header, only for a link on the home page's host. */
    fun getHeadersWebView(link: String): HashMap<String, String> {
        val headers = HashMap<String, String>()
        // Hosts are compared without regard to case, and a link on any other host gets an empty
        // map, so the uuid header goes only to the start page's host.
        if (!Uri.parse(link).host.equals(Uri.parse(homeUrl).host, true)) return headers
        // Kotlin's toString on a null value gives the text "null", so a missing account still
        // yields a header value.
        val headerValue =
            ReengAccountHandler.getInstance(this).getReengAccount()?.uuid.toString()
        headers.put("uuid", headerValue)

        return headers
    }

    private fun initOnClickListener() {
        // Reloads currentUrl, which may by now be the last mostly loaded page rather than the
        // start URL, with headers built afresh for it.
        findViewById<AppCompatImageView>(R.id.btnReload).setOnClickListener {
            currentUrl?.let {
                findViewById<WebView>(R.id.webView).loadUrl(it, getHeadersWebView(it))
            }
            handlerButtonBack()
            handlerButtonForward()
        }
        findViewById<AppCompatImageView>(R.id.btnClose).setOnClickListener {
            finish()
        }
        // onBackPressed can finish the activity when the page has no history, so this button also
        // closes the screen on the first page.
        findViewById<AppCompatImageView>(R.id.btnBack).setOnClickListener {
            onBackPressed()
            handlerButtonBack()
            handlerButtonForward()
        }
        findViewById<AppCompatImageView>(R.id.btnForward).setOnClickListener {
            if (findViewById<View?>(R.id.webView) != null && findViewById<WebView>(R.id.webView).canGoForward()) {
                findViewById<WebView>(R.id.webView).goForward()
                handlerButtonBack()
                handlerButtonForward()
            }
        }
    }

    /**
     * Disables the button and draws it at half opacity when there is no earlier entry; it is
     * called after every navigation and page event so its state matches the history.
     */
    private fun handlerButtonBack() {
        if (findViewById<AppCompatImageView>(R.id.btnBack) != null) {
            val canBack = findViewById<WebView>(R.id.webView).canGoBack()
            findViewById<AppCompatImageView>(R.id.btnBack).isEnabled = canBack
            findViewById<AppCompatImageView>(R.id.btnBack).alpha = if (canBack) 1.0f else 0.5f
        }
    }

    private fun handlerButtonForward() {
        if (findViewById<AppCompatImageView>(R.id.btnForward) != null) {
            val canForward = findViewById<WebView>(R.id.webView).canGoForward()
            findViewById<AppCompatImageView>(R.id.btnForward).isEnabled = canForward
            findViewById<AppCompatImageView>(R.id.btnForward).alpha = if (canForward) 1.0f else 0.5f
        }
    }

    private fun initViewComponent() {
        currentUrl = homeUrl
        val headerValue =
            ReengAccountHandler.getInstance(this).getReengAccount()?.uuid.toString()
        // The account uuid is also passed to the page as a query parameter
        currentUrl += if (currentUrl!!.contains("?")) "&uuid=$headerValue" else "?uuid=$headerValue"
        // A title passed in the intent wins; otherwise the full URL, including the uuid query, is
        // shown.
        if (TextUtils.isEmpty(webTitle)) {
            findViewById<AppCompatTextView>(R.id.tvTitle).text = currentUrl
        } else {
            findViewById<AppCompatTextView>(R.id.tvTitle).text = webTitle
        }
        // The refresh spinner started by this gesture is stopped in onPageFinished.
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            currentUrl?.let {
                findViewById<WebView>(R.id.webView).loadUrl(it, getHeadersWebView(it))
            }
        }
        // The host matches homeUrl here, since only a query was appended, so this first load also
        // carries the uuid header.
        findViewById<WebView>(R.id.webView).loadUrl(currentUrl!!, getHeadersWebView(currentUrl!!))
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun initData(savedInstanceState: Bundle?) {
        // Saved state takes precedence over the intent, and webTitle is read only from the intent.
        if (savedInstanceState != null) {
            parentUrl = savedInstanceState.getString("ms_key_url")
            isWebViewFullscreen = savedInstanceState.getBoolean("KEY_FULL_SCREEN", false)
            canRefresh = savedInstanceState.getBoolean("KEY_CAN_REFRESH", true)
            type = savedInstanceState.getInt("ms_key_type", 0)
        } else if (intent != null) {
            isWebViewFullscreen = intent.getBooleanExtra("KEY_FULL_SCREEN", false)
            canRefresh = intent.getBooleanExtra("KEY_CAN_REFRESH", true)
            type = intent.getIntExtra("ms_key_type", 0)
            parentUrl = intent.getStringExtra("ms_key_url")
            webTitle = intent.getStringExtra("ms_key_title")
        }
        canUpdateTitle = TextUtils.isEmpty(webTitle)
        // Screen orientation follows the device sensor.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        mWebChromeClient = MyWebChromeClient()
        val webView = findViewById<WebView>(R.id.webView)
        // findViewById can return null when the layout lacks the view, and then no client or
        // setting is applied.
        webView?.apply {
            webViewClient = MyWebViewClient()
            webChromeClient = mWebChromeClient
            with(this.settings) {
                builtInZoomControls = true
                allowFileAccess = true
                setDisplayZoomControls(false)
                javaScriptEnabled = true
                allowContentAccess = true
                databaseEnabled = true
                domStorageEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                defaultTextEncodingName = "UTF-8"
                setSupportZoom(true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on, pages may mix secure and non-secure content under the
                    // WebView's compatibility rules.
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                }
            }
            this.isSaveEnabled = false
            // Downloads are passed as a URL to whatever app handles ACTION_VIEW; a failure, such
            // as no matching app, is only logged.
            setDownloadListener { url, _, _, _, _ ->
                try {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    startActivity(i)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            CookieManager.getInstance().setAcceptCookie(true)
            // Third-party cookies can be switched on only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }
        }
    }

    fun isNetworkUrl(link: String?): Boolean =
        !(link == null || link.isEmpty()) &&
                (URLUtil.isHttpUrl(link) || URLUtil.isHttpsUrl(link))

    inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            // Other schemes are opened by the system, and returning true stops the WebView from
            // trying to load them itself.
            if (url != null && !isNetworkUrl(url)) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return true
            }
            // Web links are loaded here so that getHeadersWebView can attach the uuid header;
            // returning true cancels the WebView's own load, which would carry no extra headers.
            url?.let {
                view.loadUrl(it, getHeadersWebView(it))
            }
            return true
        }

        override fun onPageStarted(webView: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(webView, url, favicon)
            // While a page loads, the title shows its URL unless a fixed title was given.
            if (TextUtils.isEmpty(webTitle)) {
                findViewById<AppCompatTextView>(R.id.tvTitle).text = url
            } else {
                findViewById<AppCompatTextView>(R.id.tvTitle).text = webTitle

            }
            handlerButtonBack()
            handlerButtonForward()
        }

        override fun onPageFinished(webView: WebView, url: String?) {
            // Ends a pull-to-refresh spinner once the page has loaded.
            if (findViewById<View?>(R.id.refreshLayout) != null && findViewById<SwipeRefreshLayout>(
                    R.id.refreshLayout
                ).isRefreshing()
            ) {
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
            }
            if (TextUtils.isEmpty(webTitle)) {
                findViewById<AppCompatTextView>(R.id.tvTitle).text = url
            } else {
                findViewById<AppCompatTextView>(R.id.tvTitle).text = webTitle
            }
            handlerButtonBack()
            handlerButtonForward()
        }

        // Leaves the choice to the user: Continue calls proceed and shows the page despite the
        // certificate error, and Cancel calls cancel.
        override fun onReceivedSslError(webView: WebView, handler: SslErrorHandler, error: SslError) {
            val builder = AlertDialog.Builder(this@WebViewActivity)
            builder.setMessage(R.string.ms_error_ssl_cert_invalid)
            builder.setPositiveButton(
                getString(R.string.ms_continue_)
            ) { dialog, which -> handler.proceed() }
            builder.setNegativeButton(
                getString(R.string.ms_cancel)
            ) { dialog, which -> handler.cancel() }
            val dialog = builder.create()
            dialog.show()
        }
    }

    inner class MyWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(webView: WebView, i: Int) {
            super.onProgressChanged(webView, i)
            // Progress below 20 is shown as 20 so the bar always looks started; for example 5
            // shows 20 and 50 shows 50, and at 90 or more the bar is hidden.
            var newProgress = i
            if (i < 20) newProgress = 20
            // From 80 percent on, the page's own url becomes currentUrl, so reload and refresh
            // target the page the user moved to.
            if (i >= 80 && !TextUtils.isEmpty(webView.url)) {
                currentUrl = webView.url
            }
            val progressBar: ProgressBar? = findViewById<ProgressBar?>(R.id.progressLoading)
            if (progressBar == null) return
            progressBar.progress = newProgress
            progressBar.visibility =
                if (newProgress >= 90 || isWebViewFullscreen) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * TAG holds the class name, and the orientation codes are plain ints from 0 to 2.
     */
    companion object {
        const val TAG: String = "WebViewActivity"
        const val ORIENTATION_AUTO: Int = 0
        const val ORIENTATION_PORTRAIT: Int = 1
        const val ORIENTATION_LANDSCAPE: Int = 2
    }
}
