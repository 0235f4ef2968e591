/*
 * A pane with a back button and two banner ads, top and bottom. Both ads are registered once at
 * construction. Each show hook loads and resumes them, and the hide hook pauses them.
 */
package `in`.peerreview.fmradio.subview

import android.content.Context
import android.util.AttributeSet
import `in`.belriren.d.DAppConfig
import `in`.belriren.d.DAppPaneView
import `in`.belriren.d.DGK
import `in`.belriren.d.DLog
import `in`.belriren.d.DUtils
import `in`.peerreview.belriren.google.GoogleHelper
import `in`.peerreview.fmradio.MainActivity
import `in`.peerreview.fmradio.R
import kotlinx.android.synthetic.main.app_pane_music.view.*

@Deprecated(message = "We seupported the Video View By Default")
class AppPaneMusicView(context: Context?, attrs: AttributeSet?) : DAppPaneView(context, attrs) {

    init {
        inflate(this.context, R.layout.app_pane_music, this)
        // This relies on the hosting context being MainActivity; if its navigation is null,
        // tapping back does nothing.
        app_pane_music_back.setOnClickListener {
            (this.context as MainActivity).navigation?.onBackPressed()
        }
        GoogleHelper.registerAdView(app_pane_music_ads_top)
        GoogleHelper.registerAdView(app_pane_music_ads_btm)
    }

    override fun onViewAboutToShow(firstTime: Boolean, onBackPressed: Boolean, anyArgs: Any?) {

        GoogleHelper.loadBannerAd(app_pane_music_ads_top)
        GoogleHelper.loadBannerAd(app_pane_music_ads_btm)
        // This resume is paired with the pause in onViewAboutToHide, so the ads only run while the
        // pane is showing.
        app_pane_music_ads_top.resume()
        app_pane_music_ads_btm.resume()
        // The argument's value is never read; a non-null argument only triggers a second ad load
        // through refreshUI.
        if (anyArgs != null) {
            refreshUI(anyArgs)
        }
    }

    override fun onViewAboutToHide() {
        app_pane_music_ads_top.pause()
        app_pane_music_ads_btm.pause()
    }

    private fun refreshUI(it: Any) {
        DUtils.hideKeyboard(this)

        // Both banners are loaded again here, unless the GK flag GK_NO_FORCE_ADS_LOAD is set to
        // true.
        if (!DAppConfig.getGkBoolean(DGK.GK_NO_FORCE_ADS_LOAD)) {
            DLog.e("Loading ads")
            GoogleHelper.loadBannerAd(app_pane_music_ads_top)
            GoogleHelper.loadBannerAd(app_pane_music_ads_btm)
        }
    }

    override fun onDestroy() {

    }

    override fun handleIntentTarget(targetId: String) {

    }
}
