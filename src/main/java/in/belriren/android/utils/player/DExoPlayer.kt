/*
 * Plays HLS streams through one ExoPlayer instance that is built when the object is constructed,
 * and turns its states into playlist-manager events. onComponentCreate must run before playback so
 * that the listener mapping ExoPlayer states to PLAY, BUFFERING, STOP and ERROR is attached. The
 * control methods only toggle playWhenReady and leave it to that listener to report the outcome.
 * onComponentDestroy releases the player and clears mInit, after which resetAndPlay crashes
 * through the assertion.
 */
package `in`.belriren.android.utils.player

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import `in`.belriren.d.DAbstructPlayer
import `in`.belriren.d.DApplication
import `in`.belriren.d.DAssert
import `in`.belriren.d.DLog
import `in`.belriren.d.DPlayItem
import `in`.belriren.d.DPlayListManager

class DExoPlayer : DAbstructPlayer  {
    /**
     * Property initializers run before this body, so mInit ends up true and exoplayer is already
     * built.
     */
    constructor(manager: DPlayListManager) : super(manager) {
        mInit = true;
    }
    /**
     * True from construction until onComponentDestroy, and checked by resetAndPlay.
     */
    private var mInit = false
    var exoplayer : SimpleExoPlayer = SimpleExoPlayer.Builder(DApplication.appContext).build()

    override fun getInternalPlayer(): Any? {
            return exoplayer
        }
    /**
     * Each call builds a new HLS source from the item URL, and prepare replaces whatever was
     * loaded before. Setting playWhenReady starts playback once enough is buffered, which the
     * listener then reports as PLAY.
     */
    override fun resetAndPlay(item : DPlayItem):Boolean {
        DAssert.verifyElseCrash(mInit,"EXO is not inited")
        DLog.trace()
        val dataSourceFactory = DefaultDataSourceFactory(DApplication.appContext, Util.getUserAgent(DApplication.appContext, "test"))
        val uri =Uri.parse(item.url);
        val mediaSource =  HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        exoplayer.prepare(mediaSource)
        exoplayer.playWhenReady = true
        return true
    }

    override fun pause():Boolean {
        DLog.trace()
        // Clearing playWhenReady pauses without dropping the loaded source, so resume can continue
        // from there; the listener then sends STOP.
        if (isPlaying()) {
            exoplayer.playWhenReady = false
            exoplayer.playbackState
            return true
        }
        return false;
    }

    /**
     * True while a source is loaded and meant to play, including while it is still buffering.
     * False once playback has ended, is idle, or is paused.
     */
    override fun isPlaying(): Boolean {
        DLog.trace()
        return (exoplayer != null) && (exoplayer.playbackState != Player.STATE_ENDED )
                && (exoplayer.playbackState != Player.STATE_IDLE)
                && (exoplayer.playWhenReady)
    }

    /**
     * Moves to idle but keeps the player, so resetAndPlay can prepare it again; only
     * onComponentDestroy releases it.
     */
    override fun stop():Boolean {
            DLog.trace()
            exoplayer.stop()
            return true
        }

    /**
     * Always returns true, even when idle with nothing loaded.
     */
    override fun resume():Boolean {
        DLog.trace()
        exoplayer.playWhenReady = true
        exoplayer.playbackState
        return true

    }
    override fun seekTo(pos : Long) {
        DLog.trace()
        exoplayer!!.seekTo(pos)
    }
    override fun getCurPlayPosistion():Long
    {
        DLog.trace()
        return -1
    }
    override fun getCurPlayDuration():Long
    {
        DLog.trace()
        return -1
    }

    override fun onComponentCreate(context : Context) {
        exoplayer.addListener(object:Player.EventListener{
            override fun onPlayerError(error: ExoPlaybackException) {
                DLog.trace();
                DLog.trace("$error:$error");
                mMDPlayListManager.notifyStateChangeEvent(DPlayListManager.PLAYER_STATE.ERROR);
            }

            override fun onLoadingChanged(isLoading: Boolean) {
                DLog.trace(isLoading.toString())
            }
            // For example, playWhenReady true with STATE_BUFFERING sends BUFFERING, which becomes
            // PLAY once STATE_READY arrives. Any state with playWhenReady false, such as after
            // pause, sends STOP.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                DLog.trace("$playWhenReady:$playbackState");
                if (playWhenReady && playbackState == Player.STATE_READY)
                {
                    mMDPlayListManager.notifyStateChangeEvent(DPlayListManager.PLAYER_STATE.PLAY);
                }
                else if (playWhenReady)
                {
                    mMDPlayListManager.notifyStateChangeEvent(DPlayListManager.PLAYER_STATE.BUFFERING);
                }
                else
                {
                    mMDPlayListManager.notifyStateChangeEvent(DPlayListManager.PLAYER_STATE.STOP);
                }
            }
        })
    }
    override fun onComponentResume(context : Context) {
        DLog.trace();
    }
    override fun onComponentPause(context : Context) {
        DLog.trace();
    }
    /**
     * The exoplayer field still points at the released instance afterwards; clearing mInit is what
     * makes the next resetAndPlay stop at the assertion.
     */
    override fun onComponentDestroy(context : Context) {
        DLog.trace();
        exoplayer.release();
        mInit = false
    }
}
