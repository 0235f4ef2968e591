/*
 * Shows a mini player strip that follows the app-wide player. In init a callback is registered on
 * MediaPlayerClient.unifiedPlayer, and notifyCallback is then called on that player. The callback
 * turns each BUFFERING, ERROR, PLAY or STOP event into an updateMusicUI call, which sets the
 * label, swaps the play/pause button with a progress bar and loads the station image. The callback
 * is removed again when the view is detached. The id from the last event is kept so that a tap on
 * the strip can open the music page for that item.
 */
package `in`.peerreview.fmradio.subview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import `in`.belriren.android.utils.new_.MediaPlayerClient
import `in`.belriren.d.DExtendedImageView
import `in`.belriren.d.DPlayItem
import `in`.belriren.d.DPlayListManager
import `in`.peerreview.fmradio.MainActivity
import `in`.peerreview.fmradio.NetworkManager
import `in`.peerreview.fmradio.R

class SubViewPlayer(context: Context?, attrs:AttributeSet?) : ConstraintLayout(context, attrs) {

    /**
     * Id of the item named in the last player event; it stays null until the first event arrives,
     * and while it is null a tap on the strip does nothing.
     */
    var mCurrentId:String? = null
    // Kept so onDetachedFromWindow can remove the same callback from the app-wide player.
    private val playerCallback: (Pair<DPlayListManager.PLAYER_STATE, DPlayItem>) -> Unit

    init {
        View.inflate(context, R.layout.subview_player, this)

        findViewById<TextView>(R.id.app_home_mini_player_text).apply {
            setHorizontallyScrolling(true)
            // Selecting the label matters because TextView runs a marquee only while it is
            // selected, and horizontal scrolling keeps a long title on one line.
            isSelected = true
        }

        findViewById<LinearLayout>(R.id.app_home_mini_player).apply {
            setOnClickListener {
                // The cast throws if this view is hosted outside MainActivity; the stored id is
                // passed on to the music page.
                if(mCurrentId != null) (context as MainActivity).navigation?.navigate(MainActivity.Page.MUSIC.name, false, mCurrentId)
            }
        }

        findViewById<ImageButton>(R.id.app_home_mini_player_btn).setOnClickListener {
            Utils.playOrPause(context)
        }


        // Each label is a string resource, a space and the title, so PLAY gives the now_playing
        // text followed by the title with playing=true; BUFFERING alone sets tryPlaying, and any
        // other state leaves the strip unchanged.
        playerCallback = {
            when(it.first){
                DPlayListManager.PLAYER_STATE.BUFFERING -> updateMusicUI(resources.getString(R.string.try_playing) + " " + it.second.title,it.second.id,false,true)
                DPlayListManager.PLAYER_STATE.ERROR -> updateMusicUI(resources.getString(R.string.stop_playing) + " " + it.second.title,it.second.id,false,false)
                DPlayListManager.PLAYER_STATE.PLAY -> updateMusicUI(resources.getString(R.string.now_playing) + " " + it.second.title,it.second.id,true,false)
                DPlayListManager.PLAYER_STATE.STOP -> updateMusicUI(resources.getString(R.string.stop_playing) + " " + it.second.title,it.second.id,false,false)
                else -> {}
            }
        }
        MediaPlayerClient.unifiedPlayer.addUiCallback(playerCallback)
        MediaPlayerClient.unifiedPlayer.notifyCallback()


    }

    override fun onDetachedFromWindow() {
        // The same callback instance stored in init is removed, so the player stops updating a
        // detached view.
        MediaPlayerClient.unifiedPlayer.removeUiCallback(playerCallback)
        super.onDetachedFromWindow()
    }

    private fun updateMusicUI(msg: String, mCurrentId: String, playing: Boolean, tryPlaying: Boolean){


        // The parameter shadows the field, so the qualified receiver is needed to store it; the
        // strip is also made visible on every update.
        this@SubViewPlayer.mCurrentId = mCurrentId
        findViewById<LinearLayout>(R.id.app_home_mini_player).apply {
            visibility = VISIBLE
        }

        findViewById<TextView>(R.id.app_home_mini_player_text).apply {
            text =  msg
        }


        if(playing){
            findViewById<ImageButton>(R.id.app_home_mini_player_btn).apply {
                setImageResource(R.drawable.ic_pause_24)
            }
        }
        else {
            findViewById<ImageButton>(R.id.app_home_mini_player_btn).apply {
                setImageResource(R.drawable.ic_play_24)
            }
        }
        // tryPlaying takes precedence: while buffering, the button and whatever icon it was just
        // given are hidden behind the progress bar.
        if(tryPlaying){
            findViewById<ImageButton>(R.id.app_home_mini_player_btn).apply {
                visibility = GONE
            }
            findViewById<ProgressBar>(R.id.app_home_mini_player_loading).apply {
                visibility = VISIBLE
            }
        }
        else {
            findViewById<ImageButton>(R.id.app_home_mini_player_btn).apply {
                visibility = VISIBLE
            }
            findViewById<ProgressBar>(R.id.app_home_mini_player_loading).apply {
                visibility = GONE
            }
        }
        // The image changes only when the id is found in radioList, and then it gets the image URL
        // and the first character of the name; otherwise the previous image stays.
        NetworkManager.radioList[mCurrentId]?.apply {
            findViewById<DExtendedImageView>(R.id.app_home_mini_player_img).setURLImage(this.img, name.substring(0,1))
        }
    }
}
