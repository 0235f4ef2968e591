/*
 * A custom ConstraintLayout that shows the app-wide player's ExoPlayer video with a title, play
 * button, progress spinner and fullscreen toggle. At init it inflates its layout, binds the
 * PlayerView to the shared player and registers a callback that turns player state changes into
 * updateMusicUI calls. updateMusicUI looks the station up in NetworkManager.radioList; an unknown
 * id is held as pendingId and retried whenever the main list is rebuilt. makeFullScreen and
 * makeSmallScreen switch system UI flags, orientation, keep-screen-on and toolbar visibility, then
 * report the new state through onFullScreenStateChange.
 */
package `in`.peerreview.fmradio.subview

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

import `in`.belriren.android.utils.new_.MediaPlayerClient
import `in`.belriren.d.DImageButton
import `in`.belriren.d.DTextView
import `in`.belriren.d.DUtils
import `in`.belriren.d.PLAYER_TYPE
import `in`.belriren.d.DPlayListManager
import `in`.belriren.d.DPlayItem
import `in`.peerreview.fmradio.MainActivity
import `in`.peerreview.fmradio.NetworkManager
import `in`.peerreview.fmradio.R

class SubViewPlayerVideo(context: Context?,attrs:AttributeSet?) : ConstraintLayout(context,attrs){
    /**
     * Station currently shown; set by each updateMusicUI call and null while the id is not yet in
     * radioList, in which case the tag click does nothing.
     */
    var mRadio: NetworkManager.Radio? = null
    var onFullScreenStateChange:((fullscreen:Boolean)->Unit)?=null
    /**
     * Id of the station last rendered, so a repeated id skips redrawing the item and title.
     */
    var cacheId:String?=null
    /**
     * Id that was not yet in radioList when it arrived; cleared as soon as a lookup succeeds.
     */
    var pendingId: String?=null
    // Kept so onDetachedFromWindow can remove the same callback from the app-wide player.
    private val playerCallback: (Pair<DPlayListManager.PLAYER_STATE, DPlayItem>) -> Unit
    init {
        var audioManager=context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        inflate(this.context, R.layout.subview_player_video,this)
        findViewById<ImageButton>(R.id.app_pane_video_back2).setOnClickListener {
            var navigation=(context as MainActivity).navigation
            navigation?.onBackPressed()
        }
        //Bind player here
        findViewById<PlayerView>(R.id.app_pane_video_player).player= MediaPlayerClient.unifiedPlayer!!.getInternalPlayer(PLAYER_TYPE.EXO) as ExoPlayer
        // The built-in controller is turned off; the layout's own home controls are shown and
        // hidden by tapping the video surface instead.
        findViewById<PlayerView>(R.id.app_pane_video_player).controllerAutoShow=false
        findViewById<PlayerView>(R.id.app_pane_video_player).useController=false
        Utils.attachActionOnPlayer(this,mRadio)
        findViewById<DTextView>(R.id.radio_entry_tag_more).setOnClickListener {
            if (mRadio==null)return@setOnClickListener
            var navigation=(context as MainActivity).navigation
            navigation?.navigate(MainActivity.Page.SECTION.name, filterBy = mRadio!!.subtitle)
        }
        // Maps each player state to UI flags: BUFFERING gives not playing and trying, so the
        // spinner replaces the button; ERROR gives the stop icon; PLAY gives the pause icon; STOP
        // gives the play icon.
        playerCallback = {
            when(it.first){
                DPlayListManager.PLAYER_STATE.BUFFERING->updateMusicUI(it.second.id,false,true)
                DPlayListManager.PLAYER_STATE.ERROR->updateMusicUI(it.second.id,false,false,true)
                DPlayListManager.PLAYER_STATE.PLAY->updateMusicUI(it.second.id,true)
                DPlayListManager.PLAYER_STATE.STOP->updateMusicUI(it.second.id,false)
            }
        }
        // Registered once per view instance and removed again in onDetachedFromWindow.
        MediaPlayerClient.unifiedPlayer!!.addUiCallback(playerCallback)

        // Retries a pending station once the main list is rebuilt, in the state the player is in
        // now.
        val player=MediaPlayerClient.unifiedPlayer
        // The rebuild callback reads the player's current flags rather than the ones that came
        // with the original state change.
        NetworkManager.mOnMainListRebuildCB.add{
            if (pendingId!=null)
                updateMusicUI(pendingId as String,player.isPlaying,player.isTryPlaying,player.mLastIsError)
        }
        if (pendingId!=null)
            updateMusicUI(pendingId as String,player.isPlaying,player.isTryPlaying,player.mLastIsError)

        // Each tap flips the home controls between VISIBLE and GONE through the DUtils helper.
        findViewById<PlayerView>(R.id.app_pane_video_player).videoSurfaceView!!.setOnClickListener {
            val homeControls=findViewById<ConstraintLayout>(R.id.app_pane_home_controls)
            if (homeControls.visibility==View.VISIBLE){
                DUtils.setVisisbiltyWithAutoDismiss(homeControls,View.GONE)
            }else{
                DUtils.setVisisbiltyWithAutoDismiss(homeControls,View.VISIBLE)
            }
        }
        findViewById<DTextView>(R.id.video_fullscreen_btn).setOnClickListener {
            if (fullscreen)makeSmallScreen() else makeFullScreen()
        }

        // Controls start out visible when the view is created.
        val homeControls=findViewById<ConstraintLayout>(R.id.app_pane_home_controls)
        DUtils.setVisisbiltyWithAutoDismiss(homeControls,View.VISIBLE)

    }
    override fun onDetachedFromWindow() {
        // Removing the callback stops player state changes from updating this view after it leaves
        // the window.
        MediaPlayerClient.unifiedPlayer.removeUiCallback(playerCallback)
        super.onDetachedFromWindow()
    }

    var fullscreen=false
    /**
     * The icon is set before the station lookup, so it follows the player even for an unknown id;
     * on ERROR, isPlaying is false, so ic_play is set first and then replaced by ic_stop.
     */
    fun updateMusicUI(id:String,isPlaying:Boolean,isTryPlaying:Boolean=false,isError:Boolean=false){
        findViewById<DImageButton>(R.id.radio_entry_toggle_play).setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        if (isError)findViewById<DImageButton>(R.id.radio_entry_toggle_play).setImageResource(R.drawable.ic_stop)

        mRadio=NetworkManager.radioList[id]
        // An unknown id returns here, before the spinner, title or item are touched.
        if (mRadio==null){
            this.pendingId =id
            return
        }
        this.pendingId =null
        // While the player is trying to start, the spinner takes the button's place; INVISIBLE
        // keeps the button's space in the layout.
        if (isTryPlaying){
            findViewById<DImageButton>(R.id.radio_entry_toggle_play).visibility= View.INVISIBLE
            findViewById<ProgressBar>(R.id.app_pane_music_progress).visibility= View.VISIBLE
        }else{
            findViewById<DImageButton>(R.id.radio_entry_toggle_play).visibility= View.VISIBLE
            findViewById<ProgressBar>(R.id.app_pane_music_progress).visibility= View.GONE
        }

        // This runs after the visibility updates, so a repeated id still refreshes the button and
        // spinner but is not rendered again.
        if (cacheId==id)return
        cacheId=id
        Utils.renderItem(context,this,mRadio!!)
        findViewById<TextView>(R.id.app_pane_video_title2).text=mRadio?.name
    }

    fun makeSmallScreen(){
        // The guard means repeated calls do nothing and the listener fires only on a real change.
        if (!fullscreen)return
        fullscreen=false
        val window=(context as Activity).window
        window.decorView.apply {
            // Show the navigation bar and the status bar again.
            systemUiVisibility = (View.SYSTEM_UI_FLAG_VISIBLE)
        }
        (context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        (context as Activity).window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Clears the 30dp bottom padding that makeFullScreen adds.
        findViewById<ConstraintLayout>(R.id.app_pane_home_controls).setPadding(0,0,0,0)
        findViewById<LinearLayout>(R.id.app_pane_video_tool_bar_full_screen).visibility=GONE
        onFullScreenStateChange?.invoke(fullscreen)
    }
    fun makeFullScreen(){
        // The guard means repeated calls do nothing and the listener fires only on a real change.
        if (fullscreen)return
        fullscreen=true
        val window=(context as Activity).window
        window.decorView.apply {
            // Hide both the navigation bar and the status bar.
            systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
        (context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        (context as Activity).window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A 30dp bottom padding is added in fullscreen; makeSmallScreen resets it to zero.
        findViewById<ConstraintLayout>(R.id.app_pane_home_controls).setPadding(0,0,0,DUtils.dpToPixel(context,30f).toInt())
        findViewById<LinearLayout>(R.id.app_pane_video_tool_bar_full_screen).visibility=VISIBLE
        onFullScreenStateChange?.invoke(fullscreen)
    }
}
