package `in`.belriren.d

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import `in`.belriren.d.googlebugs.LollipopFixedWebView

/**
 * Hosts an embedded web page pane with a back button, an optional title bar and progress display.
 * The init block wires up the view and its progress callback, setup can hide the title bar, and
 * setUrl shows the layout's progress bar, loads the page and sets the title. A bar passed to
 * attachProgressBar also follows page progress.
 */
open class DWebView(context: Context, attrs: AttributeSet) : DAppPaneView(context, attrs) {

    var onClose: (() -> Unit)? = null
    /**
     * Stays null until attachProgressBar runs, so updates to it are skipped until then.
     */
    private var progressBar: ProgressBar? = null
    override fun onViewAboutToShow(firstTime: Boolean, onBackPressed: Boolean, anyArgs: Any?) {
    }

    override fun onViewAboutToHide() {
    }

    override fun handleIntentTarget(targetId: String) {
    }

    init {
        View.inflate(context, R.layout.app_snippet_webview, this)

        val backButton: ImageButton = findViewById(R.id.app_snippet_webview_back)
        backButton.setOnClickListener {
            onClose?.invoke()
        }

        val webView: LollipopFixedWebView = findViewById(R.id.app_snippet_webview_webview)
        // Setting a WebViewClient keeps link navigation inside this view instead of handing it to
        // an external browser.
        webView.webViewClient = WebViewClient()
        webView.run {
            settings.javaScriptEnabled = true
        }
        webView.run {
            settings.setSupportZoom(true)
        }

        webView.run {
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    // At 100, both the attached bar and the layout's own bar shown by setUrl are
                    // hidden, and the attached bar's value resets to 0 for the next load.
                    if (newProgress == 100) {
                        // set the progress bar to 0 when the page finishes loading
                        progressBar?.progress = 0
                        progressBar?.visibility = GONE
                        val pB: ProgressBar = this@DWebView.findViewById(R.id.app_snippet_webview_progressbar)
                        pB.visibility = GONE
                    } else {
                        // The animated setProgress overload needs API 24, so older devices only
                        // get visibility changes, with no progress value.
                        if (Build.VERSION.SDK_INT >= 24) {
                            progressBar?.setProgress(newProgress, true)
                        }
                        progressBar?.visibility = VISIBLE
                    }
                }
            }
        }
    }

    fun setup(hideToolbar: Boolean = false) {
        // This only hides the bar; passing false leaves the title bar as it was.
        if (hideToolbar) {
            val toolbar: LinearLayout = findViewById(R.id.app_snippet_webview_title_holder)
            toolbar.visibility = GONE
        }
    }

    fun setUrl(url: String, title: String? = null) {
        DLog.trace()
        val pB: ProgressBar = findViewById(R.id.app_snippet_webview_progressbar)
        pB.visibility = VISIBLE
        val webView: LollipopFixedWebView = findViewById(R.id.app_snippet_webview_webview)
        webView.loadUrl(url)
        if (title != null) {
            val titleText: TextView = findViewById(R.id.app_snippet_webview_title)
            titleText.text = title
        }
    }

    fun attachProgressBar(p: ProgressBar) {
        progressBar = p

    }

    override fun onDestroy() {
    }
}
