/*
 * Wraps one interstitial ad unit and keeps it preloaded: construction starts a load, and closing a
 * shown ad runs onClose and then loads the next ad. showAds shows the ad when it is ready.
 * Otherwise it starts a load and calls onClose at once, so the caller continues either way.
 * Requests, loads, errors and impressions are reported to DTelemetry.
 */
package `in`.peerreview.belriren.google

import android.content.Context

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd

import `in`.belriren.d.DAssert
import `in`.belriren.d.DLog
import `in`.belriren.d.DTelemetry
import `in`.belriren.d.DThread

class DInterstitialAd(context: Context, adsUnitId: String, private var onClose: () -> Unit) {
    private val adView: InterstitialAd
    private var mContext: Context

    init {
        this.mContext = context
        adView = InterstitialAd(context)
        adView.adUnitId = adsUnitId
        adView.adListener = object : AdListener() {
            override fun onAdClosed() {
                DLog.trace()
                // onClose runs before the reload, so the caller resumes without waiting for the
                // next ad.
                onClose()
                loadAd()
                super.onAdClosed()
            }

            override fun onAdLoaded() {
                DLog.trace()
                DTelemetry.hitTracker(TELEMETRY_ISTL_ADS_LOAD_SUCCESS)
                super.onAdLoaded()
            }

            override fun onAdImpression() {
                DLog.trace()
                DTelemetry.hitTracker(TELEMETRY_ISTL_ADS_IMPRESSION)
            }

            override fun onAdFailedToLoad(error: Int) {
                DLog.trace()
                // The error code goes along as an action parameter, while success and impression
                // only hit a tracker.
                DTelemetry.action(TELEMETRY_ISTL_ADS_LOAD_ERROR, hashMapOf("errorCode" to error))
                super.onAdFailedToLoad(error)
            }

        }
        loadAd()
    }

    fun showAds() {
        // Must run on the UI thread; otherwise DAssert is asked to crash.
        DAssert.verifyElseCrash(DThread.isUIThread(), "Calling in wraing thread")
        if (adView.isLoaded()) {
            adView.show()
        } else {
            // The ad is not ready, so it is treated as dismissed: a new load starts and onClose is
            // called immediately.
            loadAd()
            onClose()
        }
    }

    private fun loadAd() {
        DLog.trace("AdsID: " + adView.adUnitId)
        val adResust = GoogleHelper.getAdResust(mContext)
        // If GoogleHelper gives no request, nothing is loaded or tracked and isLoaded stays false,
        // so later showAds calls fall through to onClose.
        if (adResust != null) {
            DTelemetry.action(
                TELEMETRY_ISTL_ADS_REQUEST,
                hashMapOf("adUnitId" to adView.adUnitId)
            )
            adView.loadAd(adResust)
        }
    }
}
