/*
 * Shows a web page in a DWebView between two banner ads, and the page's close action goes back
 * through the activity's navigation. A URL arrives either as a deep-link target through
 * handleIntentTarget or as a url and title Pair passed to onViewAboutToShow; both paths end in
 * displayUI. Ads are loaded on the first show, resumed on every show and paused on every hide.
 */
package `in`.peerreview.fmradio.subview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.ads.AdView
import `in`.belriren.d.DAppPaneView
import `in`.belriren.d.DWebView
import `in`.peerreview.belriren.google.GoogleHelper
import `in`.peerreview.fmradio.MainActivity
import `in`.peerreview.fmradio.R

class AppPaneWebView(context: Context, attrs: AttributeSet) : DAppPaneView(context, attrs) {
    init {
        View.inflate(context, R.layout.app_pane_webview, this)
        findViewById<DWebView>(R.id.dwebview).onClose = {
            (context as MainActivity).apply {
                navigation?.onBackPressed()
            }
        }

        GoogleHelper.registerAdView(findViewById(R.id.ads_btn))
        GoogleHelper.registerAdView(findViewById(R.id.ads_top))
    }

    override fun handleIntentTarget(targetId: String) {
        displayUI(targetId, null)
    }

    override fun onViewAboutToShow(firstTime: Boolean, onBackPressed: Boolean, anyArgs: Any?) {
        // Args, when given, must be a Pair of url and an optional title; without them (a deep
        // link's target comes through handleIntentTarget) the page stays and the ads still run.
        val arg = anyArgs as Pair<String,String?>?

        if (arg != null) displayUI(arg.first, arg.second)

        if (firstTime) {
            GoogleHelper.loadBannerAd(findViewById(R.id.ads_top))
            GoogleHelper.loadBannerAd(findViewById(R.id.ads_btn))
        }

        findViewById<AdView>(R.id.ads_top).resume()

        findViewById<AdView>(R.id.ads_btn).resume()
    }

    override fun onViewAboutToHide() {
        findViewById<AdView>(R.id.ads_top).pause()

        findViewById<AdView>(R.id.ads_btn).pause()
    }

    override fun onDestroy () {

    }

    private fun displayUI(url: String, title: String?) {
        findViewById<DWebView>(R.id.dwebview).setUrl(url, title)
    }
}
