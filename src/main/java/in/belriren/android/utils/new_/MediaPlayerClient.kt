/*
 * Connects the app's screens to a media playback service through a MediaBrowserCompat session and
 * sends playback commands through the controller it gets back. On first access, the object
 * registers an audio player and an Exo player with a shared playlist manager. onCreate must run
 * before onResume or onPause, because those two connect and disconnect the browser that onCreate
 * builds. Until the connection callback supplies a controller, the transport calls do nothing and
 * loadList keeps its request in a cache.
 */
package `in`.belriren.android.utils.new_

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat

import `in`.belriren.android.utils.player.DAudioPlayer
import `in`.belriren.android.utils.player.DExoPlayer
import `in`.belriren.d.DLog
import `in`.belriren.d.DPlayItem
import `in`.belriren.d.DPlayListManager
import `in`.belriren.d.DTelemetry
import `in`.belriren.d.PLAYER_TYPE

import java.util.ArrayList

object MediaPlayerClient {

    /**
     * Shared playlist manager: onResume and onPause pass lifecycle events to it, and playOrPause
     * reads its isPlaying flag.
     */
    val unifiedPlayer = DPlayListManager()

    /**
     * Reading this before onCreate throws UninitializedPropertyAccessException, which the try
     * blocks in onResume and onPause catch and log.
     */
    private lateinit var mediaBrowser: MediaBrowserCompat
    /**
     * Null until onConnected runs; loadList and the transport methods depend on it being set.
     */
    private var mMediaControllerCompat: MediaControllerCompat? = null

    // this will capture play request before mediaPlayerService connected
    private var cacheBundle : Bundle? = null

    /**
     * Runs on first access to the object, so both players are registered before any other member
     * is used.
     */
    init {
        unifiedPlayer.addPlayer(PLAYER_TYPE.AUDIO, DAudioPlayer(unifiedPlayer))
        unifiedPlayer.addPlayer(PLAYER_TYPE.EXO, DExoPlayer(unifiedPlayer))
    }

    fun onCreate(context: Context) {
        MediaPlaybackService.startService(context)
        // Root hints are passed as null, so the service receives no extra connection bundle.
        mediaBrowser = MediaBrowserCompat(
            context, ComponentName(context, MediaPlaybackService::class.java),
            object : MediaBrowserCompat.ConnectionCallback() {
                override fun onConnected() {
                    val token = mediaBrowser.sessionToken
                    mMediaControllerCompat = MediaControllerCompat(context, token)
                    // The context must be an Activity, or this cast throws inside the callback
                    // before the cached list is replayed.
                    MediaControllerCompat.setMediaController(context as Activity, mMediaControllerCompat)
                    // Replays the last loadList call made before the connection existed; each
                    // earlier call overwrote the cached bundle, so only the newest list is sent,
                    // and only once: a later reconnect does not load it again.
                    if (cacheBundle  != null && mMediaControllerCompat != null) {
                        mMediaControllerCompat!!.sendCommand("LOAD_PLAY_LIST", cacheBundle, null)
                        cacheBundle = null
                    }
                    DLog.d(mMediaControllerCompat?.sessionActivity.toString())
                }

                override fun onConnectionSuspended() {
                    // The Service has crashed
                    DLog.trace()
                }

                override fun onConnectionFailed() {
                    // The Service has refused our connection
                    DLog.trace()
                }
            }, null
        )
    }

    fun onResume(context: Context) {
        try {
                // Connects on every resume; the matching disconnect is in onPause.
                mediaBrowser.connect()
                unifiedPlayer.onComponentResume(context)
                unifiedPlayer.reNotify()
        } catch (e: Exception) {
            DLog.ex(e)
            DTelemetry.exception(e)
        }
    }

    fun onPause(context: Context) {
        try {
            mediaBrowser.disconnect()
            unifiedPlayer.onComponentPause(context)
        } catch (e: Exception) {
            DLog.ex(e)
            DTelemetry.exception(e)
        }
    }


    /**
     * should never use mMediaControllerCompat during component start to avoid null.
     * it can set only when mediaBrowser connected
    **/

    fun loadList(list: ArrayList<DPlayItem>, idx: Int, playNow : Boolean, player_type : String) {
        // Bundle keys list, index, playNow and player_type make up the LOAD_PLAY_LIST payload. For
        // example, loadList(items, 2, true, type) called before the connection is stored, then
        // sent unchanged once onConnected runs.
        val bundle = Bundle()
        bundle.putParcelableArrayList("list", list)
        bundle.putInt("index", idx)
        bundle.putBoolean("playNow", playNow)
        bundle.putString("player_type", player_type)
        if (mMediaControllerCompat != null) {
            mMediaControllerCompat?.sendCommand("LOAD_PLAY_LIST", bundle, null)
        } else {
            cacheBundle  = bundle
        }
    }



    fun playNext() {
        mMediaControllerCompat?.transportControls?.skipToNext()
    }

    fun playPrev() {
        mMediaControllerCompat?.transportControls?.skipToPrevious()
    }


    /**
     * The choice comes from the local playlist manager's state rather than from the session's
     * playback state; with no controller, nothing is sent.
     */
    fun playOrPause() {
        if (unifiedPlayer.isPlaying) {
            mMediaControllerCompat?.transportControls?.pause()
        } else {
            mMediaControllerCompat?.transportControls?.play()
        }
    }

    /**
     * The id is forwarded with no extras bundle.
     */
    fun playById(id : String) {
        mMediaControllerCompat?.transportControls?.playFromMediaId(id, null)
    }
}
