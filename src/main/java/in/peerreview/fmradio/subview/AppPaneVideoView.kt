/*
 * Shows one station's player pane, switching between an audio view and a video view and keeping
 * the video switch, title, background image and two banner ads in step. A station arrives through
 * handleIntentTarget, either directly or from onViewAboutToShow's string argument. That method
 * shows a loading state, waits for the station list, then renders and starts playback. The
 * player's UI callback also re-renders whenever playback starts buffering, so the pane follows the
 * station that is actually playing. pendingId is shared between the load request and
 * onViewAboutToHide, so only the latest request made while the pane is shown gets rendered.
 */
package `in`.peerreview.fmradio.subview

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.google.android.gms.ads.AdView
import `in`.belriren.android.utils.new_.MediaPlayerClient
import `in`.belriren.d.DAppConfig
import `in`.belriren.d.DAppPaneView
import `in`.belriren.d.DAssert
import `in`.belriren.d.DDialog
import `in`.belriren.d.DExtendedImageView
import `in`.belriren.d.DGK
import `in`.belriren.d.DPlayListManager
import `in`.peerreview.belriren.google.GoogleHelper
import `in`.peerreview.fmradio.MainActivity
import `in`.peerreview.fmradio.NetworkManager
import `in`.peerreview.fmradio.R
import java.lang.ref.WeakReference

class AppPaneVideoView(context: Context, attrs: AttributeSet) : DAppPaneView(context, attrs) {
    /**
     * Id of the station whose load is in flight; handleIntentTarget sets it and hiding clears it,
     * so a load that finishes with a different id is ignored.
     */
    var pendingId: String? = null

    init {
        View.inflate(context, R.layout.app_pane_video, this)
        findViewById<ImageButton>(R.id.app_pane_video_back).setOnClickListener {
            (context as MainActivity).apply {
                navigation?.onBackPressed()
            }
        }

        // Flipping the switch changes which player view is visible and stores the choice;
        // renderForRadio later reads it back through the switch state for live TV stations.
        findViewById<Switch>(R.id.app_pane_video_switch_video).setOnCheckedChangeListener { switch, on ->
            if (on) {
                //Switch ON
                toggleAudioVideo(true)
            } else {
                //Switch OFF
                toggleAudioVideo(false)
            }

            DAppConfig.setGkBoolean(context, DGK.GK_ENABLE_VIDEO, on)
        }

        // Runs on every player state change, but only BUFFERING renders; the playing item's id
        // selects the station, and an id missing from radioList falls back to the item's own
        // title.
        MediaPlayerClient.unifiedPlayer.addUiCallback { info ->
            if (info.first == DPlayListManager.PLAYER_STATE.BUFFERING) {

                val radio = NetworkManager.radioList[info.second.id]
                if (radio != null) {
                    renderForRadio(radio)
                } else {
                    findViewById<TextView>(R.id.app_pane_video_title).text = info.second.title
                    DAssert.crashIfControlIsHere()
                }
            }
        }

        GoogleHelper.registerAdView(findViewById(R.id.app_pane_video_ads_top))
        GoogleHelper.registerAdView(findViewById(R.id.app_pane_video_ads_btm))

        // This is set after the listener is attached, so a stored true moves the switch off its
        // unchecked start and runs the listener, which shows the video view and stores the same
        // value again.
        findViewById<Switch>(R.id.app_pane_video_switch_video)
            .isChecked = DAppConfig.getGkBoolean(DGK.GK_ENABLE_VIDEO, "0")

        // Full screen gives the video view the whole pane and hides the toolbar; leaving it
        // restores a 300 dp height, for example 300 × 2.0 = 600 pixels at a density of 2.0.
        findViewById<SubViewPlayerVideo>(R.id.app_pane_video_video_view)
            .onFullScreenStateChange = { isFullScreen ->
                val activity = context as Activity
                if (isFullScreen) {
                    val p = findViewById<SubViewPlayerVideo>(R.id.app_pane_video_video_view).layoutParams
                    p.width = ViewGroup.LayoutParams.MATCH_PARENT
                    p.height = ViewGroup.LayoutParams.MATCH_PARENT
                    findViewById<SubViewPlayerVideo>(R.id.app_pane_video_video_view).layoutParams = p

                    findViewById<LinearLayout>(R.id.app_pane_video_tool_bar).visibility = View.GONE
                } else {
                    val p = findViewById<SubViewPlayerVideo>(R.id.app_pane_video_video_view).layoutParams
                    p.width = ViewGroup.LayoutParams.MATCH_PARENT
                    p.height = (300 * context.resources.displayMetrics.density).toInt()
                    findViewById<SubViewPlayerVideo>(R.id.app_pane_video_video_view).layoutParams = p

                    findViewById<LinearLayout>(R.id.app_pane_video_tool_bar).visibility = View.VISIBLE
                }
            }
    }

    /**
     * The loading state comes first, so the previous station's title and players stay hidden while
     * NetworkManager loads.
     */
    override fun handleIntentTarget(targetId: String) {
        renderLoadingView()
        pendingId = targetId

        NetworkManager.ensureExecuteAfterLoad(targetId, object: NetworkManager.PendingExecution {
            override fun onSuccess(radio: NetworkManager.Radio) {
                // A station asked for later, or a pane left meanwhile, drops this one.
                if (pendingId != targetId) return
                renderForRadio(radio)
                Utils.loadPlayListAndPlayWithoutUI(radio._id)
            }

            // Unlike onSuccess, errors are reported even when pendingId has moved on.
            override fun onError(msg: String) {
                DDialog.showToast(WeakReference(context as Activity), msg)
                DAssert.crashIfControlIsHere("${msg}${targetId}")
            }
        })
    }

    /**
     * Banner ads are loaded again on every show, not only the first, and then resumed to undo the
     * pause in onViewAboutToHide.
     */
    override fun onViewAboutToShow(firstTime: Boolean, onBackPressed: Boolean, anyArgs: Any?) {
        GoogleHelper.loadBannerAd(findViewById(R.id.app_pane_video_ads_top))
        GoogleHelper.loadBannerAd(findViewById(R.id.app_pane_video_ads_btm))

        findViewById<AdView>(R.id.app_pane_video_ads_top).resume()
        findViewById<AdView>(R.id.app_pane_video_ads_btm).resume()

        if (anyArgs != null) {
            // A non-null argument must be a String station id; any other type throws
            // ClassCastException here.
            handleIntentTarget(anyArgs as String)
        }
    }

    /**
     * Leaving full screen first means the pane reappears with its normal layout; clearing
     * pendingId makes any load still in flight drop its result.
     */
    override fun onViewAboutToHide() {
        //Force video to quit full screen mode
        findViewById<SubViewPlayerVideo>(R.id.app_pane_video_video_view).makeSmallScreen()

        //Reset pending Id
        pendingId = null

        //Stop all ads
        findViewById<AdView>(R.id.app_pane_video_ads_top).pause()

        findViewById<AdView>(R.id.app_pane_video_ads_btm).pause()
    }

    override fun onDestroy () {

    }

    /**
     * Hides both player views, so neither shows until renderForRadio picks one.
     */
    private fun renderLoadingView() {
        findViewById<TextView>(R.id.app_pane_video_title).text = resources.getString(R.string.loading)
        findViewById<DExtendedImageView>(R.id.radio_entry_background).showProgress()
        findViewById<SubViewPlayerAudio>(R.id.app_pane_video_audio_view).visibility = View.GONE
        findViewById<SubViewPlayerVideo>(R.id.app_pane_video_video_view).visibility = View.GONE
    }

    fun renderForRadio(radio: NetworkManager.Radio) {
        findViewById<TextView>(R.id.app_pane_video_title).text = radio.name
        findViewById<DExtendedImageView>(R.id.radio_entry_background).setURLImage(radio.img, radio.name)

        // Only live TV stations offer video: they follow the switch and show it, while other
        // stations are forced to audio and lose the switch and its label.
        if (radio.is_livetv) {
            //Check user's preference
            if (findViewById<Switch>(R.id.app_pane_video_switch_video).isChecked) {
                //Switch ON
                toggleAudioVideo(true)
            } else {
                //Switch OFF
                toggleAudioVideo(false)
            }

            findViewById<TextView>(R.id.app_pane_video_switch_video_text).visibility = View.VISIBLE
            findViewById<Switch>(R.id.app_pane_video_switch_video).visibility = View.VISIBLE
        } else {
            //AudioMode
            toggleAudioVideo(false)

            findViewById<TextView>(R.id.app_pane_video_switch_video_text).visibility = View.GONE
            findViewById<Switch>(R.id.app_pane_video_switch_video).visibility = View.GONE
        }
    }

    /**
     * Exactly one player view is visible afterwards; in audio mode the video view leaves full
     * screen before it is hidden.
     */
    fun toggleAudioVideo(isVideo: Boolean) {
        if (isVideo) {
            findViewById<SubViewPlayerAudio>(R.id.app_pane_video_audio_view).visibility = View.GONE
            findViewById<SubViewPlayerVideo>(R.id.app_pane_video_video_view).visibility = View.VISIBLE
        } else {
            findViewById<SubViewPlayerAudio>(R.id.app_pane_video_audio_view).visibility = View.VISIBLE
            findViewById<SubViewPlayerVideo>(R.id.app_pane_video_video_view).makeSmallScreen()
            findViewById<SubViewPlayerVideo>(R.id.app_pane_video_video_view).visibility = View.GONE
        }
    }
}
