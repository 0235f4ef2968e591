/*
 * Wraps an Android MediaPlayer as a playlist player that builds the player lazily with its
 * listeners, loads a URL asynchronously, and reports each state change to the playlist manager
 * held by the base class. resetAndPlay releases any existing player, builds a fresh one through
 * reset, and then passes the URL to playInternal. Sound only starts in the prepared listener, once
 * prepareAsync finishes. stop releases the player and nulls the field, so reset must run again
 * before the next play. getCurPlayPosistion and getCurPlayDuration always return -1, and seekTo
 * only logs.
 */
package `in`.belriren.android.utils.player

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.PowerManager
import `in`.belriren.d.DAbstructPlayer
import `in`.belriren.d.DApplication
import `in`.belriren.d.DLog
import `in`.belriren.d.DPlayItem
import `in`.belriren.d.DPlayListManager
import `in`.belriren.d.DTelemetry
import java.io.IOException

class DAudioPlayer : DAbstructPlayer
{
    constructor(manager: DPlayListManager) : super(manager)

    // Null until reset builds a player and again after every stop; every method checks it before
    // use.
    private var mMediaPlayer : MediaPlayer? = null


    override fun getInternalPlayer(): Any? {
        return mMediaPlayer
    }
    // False when nothing is built, and also when the built player is paused, still preparing or
    // stopped.
    override fun isPlaying(): Boolean {
        return (mMediaPlayer != null) && (mMediaPlayer!!.isPlaying)
    }


    override  fun onComponentCreate(context : Context) {
          reset()
    }
    override  fun onComponentResume(context : Context) {

    }
    override  fun onComponentPause(context : Context) {

    }
    override fun onComponentDestroy(context : Context) {
        stop()
    }
    // Acts only while audio is actually playing; a paused or unbuilt player returns false and
    // sends no event.
    override fun pause():Boolean
    {
        DLog.trace()
        if ((mMediaPlayer != null) && (mMediaPlayer!!.isPlaying)) {
            mMediaPlayer!!.pause()
            mMDPlayListManager.notifyStateChangeEvent(DPlayListManager.PLAYER_STATE.STOP)
            return true
        }
        return false
    }

    // The order is stop, reset, then release; a released player cannot be reused, which is why the
    // field is nulled. Returns true even when nothing was built.
    override fun stop():Boolean
    {
        DLog.d("stop called")
        if (mMediaPlayer != null) {
            mMediaPlayer!!.stop()
            mMediaPlayer!!.reset()
            mMediaPlayer!!.release()
        }

        mMediaPlayer = null
        return true
    }
    // Restarts a paused player in place; returns false when nothing is built or it is already
    // playing.
    override fun resume():Boolean
    {
        DLog.trace()
        if ((mMediaPlayer != null) && (!mMediaPlayer!!.isPlaying))
        {
            mMediaPlayer!!.start()
            mMDPlayListManager.notifyStateChangeEvent(DPlayListManager.PLAYER_STATE.PLAY)
            return true
        }
        return false
    }
    override fun seekTo(pos : Long)
    {
        DLog.trace()
    }
    override fun getCurPlayPosistion():Long
        {
            return -1
        }
    override fun getCurPlayDuration():Long
        {
            return -1
        }

    // Needs a built player; if stop ran since the last reset, it reports ERROR and returns. On
    // success nothing plays yet, because the prepared listener starts it. Any exception from
    // setDataSource or prepareAsync is logged, sent to telemetry and reported as ERROR, and the
    // player is released, so the caller never sees it.
    private fun playInternal(url: String) {

        DLog.trace()
        if (mMediaPlayer == null)
        {
            mMDPlayListManager.notifyStateChangeEvent(DPlayListManager.PLAYER_STATE.ERROR,"Not able to play, please retry.")
            return
        }


        try
        {
            mMediaPlayer!!.setDataSource(url)
            mMediaPlayer!!.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            DTelemetry.exception(e)
            DLog.d("Not able to play because of:"+e.message)
            mMDPlayListManager.notifyStateChangeEvent(DPlayListManager.PLAYER_STATE.ERROR,"Not able to play this right now.")
            stop()
            e.printStackTrace()
        }

    }

    override fun resetAndPlay(item : DPlayItem):Boolean {
        DLog.trace()
        // stop releases the old player, and reset then builds a new one, because reset only builds
        // when the field is null. BUFFERING is sent before preparation begins.
        stop()
        reset()
        mMDPlayListManager.notifyStateChangeEvent(DPlayListManager.PLAYER_STATE.BUFFERING)
        try
        {
            // Returns true once playInternal returns, even if it reported an error, because
            // playInternal catches every Exception itself.
            playInternal(item!!.url)
            return true;
        }
        catch (e: IOException) {
           DTelemetry.exception(e)
            e.printStackTrace()
        }
        return false
    }

    // Builds and configures a player only when none exists; an existing one is kept as it is.
    private fun reset() {

        DLog.trace()
        if (mMediaPlayer == null)
        {
            DLog.d("init called")
            mMediaPlayer = MediaPlayer()
            mMediaPlayer!!.setWakeMode(DApplication.appContext,
                    PowerManager.PARTIAL_WAKE_LOCK)
            mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mMediaPlayer!!.setScreenOnWhilePlaying(true)

            mMediaPlayer!!.setOnPreparedListener(
                    object:MediaPlayer.OnPreparedListener
                    {
                        override fun onPrepared(player : MediaPlayer) {
                            // Reads the field rather than the callback argument, so a prepare that
                            // finishes after stop has nulled the field starts nothing.
                            var player = mMediaPlayer ?: return
                            player!!.start()
                            mMDPlayListManager.notifyStateChangeEvent(DPlayListManager.PLAYER_STATE.PLAY)
                        }
                    })
            mMediaPlayer!!.setOnCompletionListener(object:MediaPlayer.OnCompletionListener
            {
                override fun onCompletion(player: MediaPlayer)
                {
                    mMDPlayListManager.notifyStateChangeEvent(DPlayListManager.PLAYER_STATE.STOP)
                }
            })

            mMediaPlayer!!.setOnErrorListener(object:MediaPlayer.OnErrorListener
            {
                override fun onError(player: MediaPlayer, what: Int, extra: Int) : Boolean
                {
                    mMDPlayListManager.notifyStateChangeEvent(DPlayListManager.PLAYER_STATE.ERROR,"Not able to play this right now.")
                    DTelemetry.action("TELEMETRY_PLAYER_ERROR",hashMapOf("what" to what, "extra" to extra))
                    // Returning true marks the error as handled, so MediaPlayer does not call the
                    // completion listener afterwards.
                    return true
                }

            })

        }
        else
        {
            DLog.d("skip init as it already exist")
        }
    }
}
