/*
 * Drives the full player panel: a volume dial bound to the music stream, a play/stop toggle with a
 * buffering spinner, a rotating cover while playing, and the station details. Player events reach
 * updateMusicUI through a callback on the app-wide player, and that callback is removed on detach.
 * If an event names an id that is not yet in NetworkManager.radioList, the id is parked in
 * pendingId. It is replayed from the list-rebuild callback using the player's current isPlaying,
 * isTryPlaying and mLastIsError flags. cacheId makes sure Utils.renderItem redraws the details
 * only when the station changes.
 */
package `in`.peerreview.fmradio.subview

import android.content.Context
import android.media.AudioManager
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import `in`.belriren.android.utils.new_.MediaPlayerClient
import `in`.belriren.d.DActivity
import `in`.belriren.d.DAnimation
import `in`.belriren.d.DImageButton
import `in`.belriren.d.DLog
import `in`.belriren.d.DPlayItem
import `in`.belriren.d.DPlayListManager
import `in`.belriren.d.DTelemetry
import `in`.belriren.d.DTextView
import `in`.peerreview.fmradio.MainActivity
import `in`.peerreview.fmradio.NetworkManager
import `in`.peerreview.fmradio.R

import me.tankery.lib.circularseekbar.CircularSeekBar

class SubViewPlayerAudio(context: Context?, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {


    /**
     * Station for the last resolved update; it stays null until some id is found in radioList.
     */
    var mRadio: NetworkManager.Radio? = null

    /**
     * Id that arrived before radioList held it; it is reset to null once an update for an id
     * resolves.
     */
    var pendingId: String? = null
    /**
     * Id whose details were last drawn by Utils.renderItem.
     */
    var cacheId: String? = null
    // Kept so onDetachedFromWindow can remove the same callback from the app-wide player.
    private val playerCallback: (Pair<DPlayListManager.PLAYER_STATE, DPlayItem>) -> Unit
    init {

        // context must be non-null here, because the cast to the non-null AudioManager type throws
        // on null.
        val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        View.inflate(context, R.layout.subview_player_audio, this)

        // mRadio has not been assigned yet, so attachActionOnPlayer receives null at this point.
        Utils.attachActionOnPlayer(this, mRadio)

        findViewById<DTextView>(R.id.radio_entry_tag_more).setOnClickListener {
            if(mRadio != null) (context as MainActivity).navigation?.navigate(MainActivity.Page.SECTION.name, false, mRadio!!.subtitle)
        }
        findViewById<CircularSeekBar>(R.id.app_pane_music_circular_pb).apply {
            // The dial's range is 0 up to the stream's maximum index, so a dial position maps
            // directly to a volume index; with a maximum of 15, progress 7.6 truncates to index 7.
            max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        }

        findViewById<CircularSeekBar>(R.id.app_pane_music_circular_pb).setOnSeekBarChangeListener(
        object :CircularSeekBar.OnCircularSeekBarChangeListener{
            override fun onProgressChanged(circularSeekBar: CircularSeekBar?, progress: Float, fromUser: Boolean) {
                DLog.trace()
                // Flags 0 sets the volume without asking the system to show its volume UI.
                audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    progress.toInt(),
                    0
                )
            }

            override fun onStartTrackingTouch(seekBar: CircularSeekBar?) {
                DTelemetry.hitTracker("TELEMETRY_CLICK_VOLUME_CONTROL")
            }

            override fun onStopTrackingTouch(seekBar: CircularSeekBar?) {
            }

        })

        findViewById<CircularSeekBar>(R.id.app_pane_music_circular_pb).apply {
            progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        }

        (context as DActivity).onKeyEvent.add {
            // The hardware volume keys change the stream outside the dial, so on those keys the
            // dial is re-read from AudioManager.
            if( it.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||it.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ){
                findViewById<CircularSeekBar>(R.id.app_pane_music_circular_pb).apply {
                    progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
                }
            }
        }



        // BUFFERING shows the spinner; ERROR shows the stop icon; PLAY shows the pause icon and
        // rotates the cover; STOP shows the play icon and stops the rotation.
        playerCallback = {
            when(it.first){
                DPlayListManager.PLAYER_STATE.BUFFERING -> updateMusicUI(it.second.id, isPlaying = false, isTryPlaying = true)
                DPlayListManager.PLAYER_STATE.ERROR -> updateMusicUI(it.second.id, isPlaying = false, isError = true)
                DPlayListManager.PLAYER_STATE.PLAY -> updateMusicUI(it.second.id,isPlaying = true)
                DPlayListManager.PLAYER_STATE.STOP -> updateMusicUI(it.second.id, isPlaying = false)
                else -> {}
            }
        }
        MediaPlayerClient.unifiedPlayer.addUiCallback(playerCallback)

        val player = MediaPlayerClient.unifiedPlayer
        // Unlike playerCallback, this listener is not removed in onDetachedFromWindow.
        NetworkManager.mOnMainListRebuildCB.add {
            // A deferred id is replayed in the state the player is in now.
            if(pendingId != null) updateMusicUI(pendingId!!, player.isPlaying, player.isTryPlaying, player.mLastIsError)
        }

        if(pendingId != null) updateMusicUI(pendingId!!, player.isPlaying, player.isTryPlaying, player.mLastIsError)
    }

    override fun onDetachedFromWindow() {
        MediaPlayerClient.unifiedPlayer.removeUiCallback(playerCallback)
        super.onDetachedFromWindow()
    }

    /**
     * The icon is set before the radioList lookup, so even a parked id gets its icon. isError
     * overrides it: an ERROR event first sets ic_play (isPlaying is false), then ic_stop.
     */
    fun updateMusicUI(id: String, isPlaying:Boolean , isTryPlaying:Boolean = false, isError:Boolean = false){

        findViewById<DImageButton>(R.id.radio_entry_toggle_play).apply {
            setImageResource(if(isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        }
        if(isError){
            findViewById<DImageButton>(R.id.radio_entry_toggle_play).setImageResource(R.drawable.ic_stop)
        }

        mRadio = NetworkManager.radioList[id]
        if (mRadio == null) {
            //This call will come again from the NetworkManager main list rebuild callback.
            pendingId = id
            return
        }

        //clear the pending id
        pendingId = null

        if(isTryPlaying){
            findViewById<DImageButton>(R.id.radio_entry_toggle_play).apply {
                visibility = GONE
            }
            findViewById<ProgressBar>(R.id.app_pane_music_progress).apply {
                visibility = VISIBLE
            }
        }
        else {
            findViewById<DImageButton>(R.id.radio_entry_toggle_play).apply {
                visibility = VISIBLE
            }
            findViewById<ProgressBar>(R.id.app_pane_music_progress).apply {
                visibility = GONE
            }
        }

        // The cover rotates only on updates with isPlaying true; every other update stops the
        // animation.
        if(isPlaying){
            DAnimation.doRotateAnimation(findViewById<CardView>(R.id.img_holder))
        }
        else DAnimation.stopAnimation(findViewById<CardView>(R.id.img_holder))

        // Repeated events for the same station skip renderItem, while the icon, spinner and
        // animation above are still refreshed on each call.
        if(cacheId == id) return
        cacheId = id

        Utils.renderItem(context, this, mRadio!!)
    }

}
