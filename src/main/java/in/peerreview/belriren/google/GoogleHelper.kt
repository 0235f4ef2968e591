/*
 * Wraps Google Mobile Ads setup and banner loading, with telemetry and logging around each step.
 * init starts the SDK and, once it completes, reads the advertising id info on a background thread
 * only to log it. registerAdView checks the view's ad unit id and attaches a listener that reports
 * loads, failures, clicks and impressions. loadBannerAd asks getAdResust for a request and loads
 * only when one is returned, so registerAdView should run first for the listener to see the
 * outcome.
 */
package `in`.peerreview.belriren.google

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import `in`.belriren.d.DAppConfig
import `in`.belriren.d.DAssert
import `in`.belriren.d.DGK
import `in`.belriren.d.DLog
import `in`.belriren.d.DTelemetry
import `in`.belriren.d.DThread

object GoogleHelper {

    fun init(activity: Activity) {
        DLog.trace()
        MobileAds.initialize(activity, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(p0: InitializationStatus?) {
                DLog.d("MobileAds init complete")
                // getAdvertisingIdInfo is a blocking call that must not run on the main thread,
                // hence the background hop.
                DThread.runOnBackground {
                    try {
                        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity)
                        // Use the advertising id
                        DLog.d("adId:" + adInfo.id + ", isLimitAdTrackingEnabled: " + adInfo.isLimitAdTrackingEnabled)
                    } catch (e: Exception) {
                        // A failure here is only printed; no id is logged and initialization is
                        // unaffected.
                        e.printStackTrace()
                    }
                }
            }
        })
    }


    fun registerAdView(mAdView: AdView) {
        DTelemetry.hitTracker("TELEMETRY_ADS_INITIALIZED")
        DLog.trace("AdsID: " + mAdView.getAdUnitId())
        // Crashes the app when the view has no ad unit id, or when the id equals the fixed literal
        // on the next line.
        DAssert.verifyElseCrash(mAdView.getAdUnitId() != null, "Adsview is null")
        DAssert.verifyElseCrash(mAdView.getAdUnitId() != "ca-app-pub-3940256099942544/6300978111", "not a banner ads")
        mAdView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                DTelemetry.hitTracker("TELEMETRY_ADS_LOAD")
                DLog.e("onAdLoaded")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // Code to be executed when an ad request fails.
                var param = HashMap<String, Any?>()
                param.put("errorCode", errorCode)
                param.put("adUnitId", mAdView.getAdUnitId())
                DTelemetry.action("TELEMETRY_ADS_LOAD_ERROR",param)
                DLog.trace()
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                DLog.trace()
            }

            override fun onAdClicked() {
                DTelemetry.hitTracker("TELEMETRY_ADS_CLICKED")
                DLog.trace()
            }

            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                DLog.trace()
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                DLog.trace()
            }

            override fun onAdImpression() {
                DTelemetry.hitTracker("TELEMETRY_ADS_IMPRESSION")
                DLog.trace()
            }
        })

    }

    fun loadBannerAd(mAdView: AdView) {
        DLog.trace("AdsID: " + mAdView.getAdUnitId())
        var context = mAdView.getContext()
        var adRequest = getAdResust(context)
        // A null request means ads are disabled, so no request telemetry is sent and loadAd is not
        // called.
        if (adRequest != null) {
            var param = HashMap<String, Any?>()
            param.put("adUnitId", mAdView.getAdUnitId())
            DTelemetry.action("TELEMETRY_ADS_REQUEST", param)
            mAdView.loadAd(adRequest)
        }
    }



    /**
     * Callers must handle null, which is returned whenever isDiableAds is true.
     */
    fun getAdResust(context: Context): AdRequest? {
        if (isDiableAds(context)) {
            DLog.d("!!!!!!!!! NOT Showing ads in release Test.!!!!!!!!!" )
            return null
        } else {
            return AdRequest.Builder().build()
        }
    }

    fun showTestAdsInDebugMode(context: Context): Boolean {
        return DAppConfig.getGkBoolean(DGK.GK_SHOW_ADS_IN_DEBUG, "0")
    }

    /**
     * True from the release-test gate disables ads entirely through getAdResust.
     */
    fun isDiableAds(context: Context): Boolean {
        return DAppConfig.getGkBoolean(DGK.GK_ENABLE_RELEASE_TEST, "0")
    }


}
