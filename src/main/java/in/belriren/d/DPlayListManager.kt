/*
 * Routes playback of a list of items to one of several registered players, picking the player by
 * the current type and tracking which item is current. Commands arrive as direct calls or as local
 * broadcasts, which handleCommand maps onto the same methods. Players' progress comes back through
 * notifyStateChangeEvent. That method updates the shared flags, saves the item id while buffering,
 * takes or drops audio focus, and notifies callback listeners with the state and item. load must
 * supply a non-empty list before play, playNext or playPrev are used; onComponentCreate and
 * onComponentDestroy set up and tear down the receiver and the Wi-Fi lock.
 */
package `in`.belriren.d

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.wifi.WifiManager

class DPlayListManager : DCallback<Pair<DPlayListManager.PLAYER_STATE, DPlayItem>>() {
    /**
     * One player per type; only the one under mCurrentPlayerType gets playback commands, while the
     * rest get lifecycle callbacks and are stopped by load.
     */
    val playerMap: HashMap<PLAYER_TYPE, DAbstructPlayer> = HashMap()

    var mCurrentPlayerType: PLAYER_TYPE = PLAYER_TYPE.AUDIO
        set(value) {
            field = value
        }

    private lateinit var mWifiLock: WifiManager.WifiLock
    private var mAudioManager: AudioManager? = null
    private var mPlayList: List<DPlayItem> = emptyList()
    /**
     * -1 means nothing is loaded; playNext and playPrev wrap it around the list.
     */
    private var mCurIndex = -1
    private var mstate: PLAYER_STATE = PLAYER_STATE.BUFFERING
    /**
     * Set to the current item on PLAY and cleared on ERROR or STOP; playInternal compares ids
     * against it to avoid restarting an item that already played.
     */
    var mLastPlaySuccessId: DPlayItem? = null
    var mLastIsError = false
    var mCurrentPlayItem: DPlayItem? = null
    var isPaused = false
    var isPlaying = false
    /**
     * True only between a BUFFERING report and the next PLAY, ERROR or STOP.
     */
    var isTryPlaying = false
    /**
     * Called from onComponentResume with the saved last item id when no list is loaded, so the
     * owner can rebuild the list.
     */
    var cbReloadListNeeded: ((String) -> Unit)? = null

    enum class CMD {
        PLAY,
        PAUSE,
        PLAY_PAUSE,
        NEXT,
        PREVIOUS,
        QUIT
    }

    enum class PLAYER_STATE {
        PLAY,
        STOP,
        BUFFERING,
        ERROR
    }

    fun addPlayer(type: PLAYER_TYPE, player: DAbstructPlayer) {
        playerMap[type] = player
    }

    /**
     * Clears the list, the current item and all flags, but keeps the registered players and the
     * player type.
     */
    fun resetState() {
        mPlayList = emptyList()
        mCurIndex = -1
        mLastPlaySuccessId = null
        mCurrentPlayItem = mLastPlaySuccessId
        mLastIsError = false
        isPaused = false
        isPlaying = false
        isTryPlaying = false
    }

    override fun onComponentCreate(context: Context) {
        super.onComponentCreate(context)
        // The current player is created first; the loop below skips it by identity so it is not
        // created twice.
        getPlayer()?.onComponentCreate(context)

        DLocalBroadcast.registerLocalReceiver(cb)

        mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The lock keeps the Wi-Fi radio on from create until destroy.
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        mWifiLock.acquire()

        for (p in playerMap.values) {
            if (p !== getPlayer()) p.onComponentCreate(context)
        }
    }

    private fun getPlayer() = playerMap[mCurrentPlayerType]

    override fun onComponentDestroy(context: Context) {
        super.onComponentDestroy(context)
        getPlayer()?.onComponentDestroy(context)

        DLocalBroadcast.unregisterLocalReceiver(cb)

        resetState()

        // Releasing a lock that is not held goes to verifyElseCrash with false instead.
        if (mWifiLock.isHeld) {
            mWifiLock.release()
        } else {
            DAssert.verifyElseCrash(false, "Unable to lock wifi")
        }

        mAudioManager?.abandonAudioFocus(afChangeListener)

        for (p in playerMap.values) {
            if (p !== getPlayer()) p.onComponentDestroy(context)
        }
    }

    override fun onComponentPause(context: Context) {
        super.onComponentPause(context)
        getPlayer()?.onComponentPause(context)
    }

    override fun onComponentResume(context: Context) {
        super.onComponentResume(context)
        getPlayer()?.onComponentResume(context)


        // Only with an empty list, as after resetState or before any load; the id is the one
        // stored on BUFFERING.
        if (mPlayList.isEmpty()) {
            DPreferences.getString(DApplication.appContext, DCONST.LAST_PLAY_ITEM_ID.name, null)
                ?.let {
                    DLog.d(" ===== Loading Id: $it")
                    cbReloadListNeeded?.invoke(it)
                }
        }
    }

    /**
     * The CMD extra carries a CMD ordinal; a missing extra gives -1, which matches no command.
     */
    val cb = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val cmd = intent.getIntExtra("CMD", -1);
            handleCommand(cmd)
            DLog.trace(cmd.toString())
        }
    }

    /**
     * Maps ordinals to methods, e.g. 3 is NEXT and calls playNext; QUIT only stops and keeps the
     * list.
     */
    private fun handleCommand(cmd: Int) {
        if (cmd == CMD.PLAY_PAUSE.ordinal) {
            this.togglePlayPause()
        } else if (cmd == CMD.PLAY.ordinal) {
            this.resume()
        } else if (cmd == CMD.PAUSE.ordinal) {
            this.pause()
        } else if (cmd == CMD.NEXT.ordinal) {
            this.playNext()
        } else if (cmd == CMD.PREVIOUS.ordinal) {
            this.playPrev()
        } else if (cmd == CMD.QUIT.ordinal) {
            this.stop()
        }
    }

    fun stop() {
        // Flags change only when the player reports success; with no player for the type the call
        // yields null and nothing changes.
        if (getPlayer()?.stop() == true) {
            isPaused = false
            isPlaying = false
            isTryPlaying = false
        }
    }

    fun togglePlayPause() {
        DLog.trace()
        // Playing means pause, paused means resume, and otherwise the current item restarts
        // through resetAndPlay, bypassing the id check in playInternal.
        if (getPlayer()?.isPlaying() == true) {
            if (getPlayer()?.pause() == true)
                isPaused = true
        } else if (isPaused) {
            if (getPlayer()?.resume() == true)
                isPaused = false
        } else {
            mCurrentPlayItem?.let { getPlayer()?.resetAndPlay(it) }
        }
    }

    fun resume() {
        DLog.trace()
        val item = mCurrentPlayItem ?: return

        // Or last was on error , so for that case we need to reset and play from start
        if (mLastIsError) {
            playInternal(item, true)
            return
        }

        if (isPaused) {
            if (getPlayer()?.resume() == true)
                isPaused = false
        } else {
            playInternal(item, true)
        }
    }

    fun pause() {
        if (getPlayer()?.pause() == true)
            isPaused = true
    }

    fun seekTo(pos: Long) {
        getPlayer()?.seekTo(pos)
    }

    fun playPrev() {
        DAssert.verifyElseCrash(mPlayList.isNotEmpty(), DCONST.CRASH_EMPTY_LIST.name)
        try {
            // Wraps backward, e.g. index 0 of 5 items becomes 4.
            mCurIndex--
            if (mCurIndex < 0)
                mCurIndex = mPlayList.size - 1

            if (mPlayList.isNotEmpty()) {
                play(mCurIndex)
            }
        } catch (e: Exception) {
            DTelemetry.exception(e)
        }
    }

    fun playNext() {
        DLog.trace("Memo:" + this)
        DAssert.verifyElseCrash(mPlayList.isNotEmpty(), DCONST.CRASH_EMPTY_LIST.name)
        try {
            // Wraps forward, e.g. index 4 of 5 becomes 0, and -1 becomes 0.
            mCurIndex++
            if (mCurIndex >= mPlayList.size)
                mCurIndex = 0

            if (mPlayList.isNotEmpty()) {
                play(mCurIndex)
            }
        } catch (e: Exception) {
            DTelemetry.exception(e)
        }
    }

    fun play(index: Int) {
        try {
            // The index is stored before the lookup, so an out-of-range index is kept even though
            // the lookup throws and the exception goes to telemetry.
            mCurIndex = index
            DAssert.verifyElseCrash(mPlayList.isNotEmpty(), DCONST.CRASH_EMPTY_LIST.name)
            playInternal(mPlayList[mCurIndex], true)
        } catch (e: Exception) {
            DTelemetry.exception(e)
        }
    }

    /**
     * With playNow false, the item only becomes current and STOP is reported, without touching the
     * player.
     */
    private fun playInternal(item: DPlayItem, playNow: Boolean) {
        DLog.d("Play called for id:" + item.id + " " + item.title + " " + item.url)

        // Same id as the last successful play: the player is not reset, and PLAY is re-sent.
        if (mLastPlaySuccessId?.id == item.id) {
            DLog.d("Skipped as it is already called");
            notifyStateChangeEvent(PLAYER_STATE.PLAY)
        } else {
            mCurrentPlayItem = item
            if (playNow) {
                isPaused = false;
                getPlayer()?.resetAndPlay(item)
            } else {
                notifyStateChangeEvent(PLAYER_STATE.STOP)
            }
        }
    }

    /**
     * Replaces the list and player type, stops every player and then plays the chosen item or
     * reports STOP.
     */
    fun load(
        list: List<DPlayItem>,
        curIndex: Int,
        playNow: Boolean,
        player_type: PLAYER_TYPE
    ) {
        DLog.trace("Item loaded: " + list.size)
        DAssert.verifyElseCrash(list.isNotEmpty(), DCONST.CRASH_EMPTY_LIST.name)
        DAssert.verifyElseCrash(curIndex in list.indices, "Index of bound")

        // When the same item is already playing, neither the list nor the player type is replaced.
        if (list[curIndex].id == mCurrentPlayItem?.id && isPlaying) {
            DLog.d("skip playing same one");
            return;
        }
        mPlayList = list;
        mCurIndex = curIndex
        mCurrentPlayItem = mPlayList[mCurIndex]
        mCurrentPlayerType = player_type

        // Stop all players
        for (p in playerMap.values) {
            // All types are stopped, not only the new one, so a player of the previous type does
            // not keep running after a switch.
            p.stop()
        }

        if (playNow) {
            play(mCurIndex)
        } else {
            notifyStateChangeEvent(PLAYER_STATE.STOP)
        }
    }

    /**
     * The state sets the flags: PLAY marks the current item as the last success, ERROR and STOP
     * clear it, and only ERROR sets mLastIsError.
     */
    fun notifyStateChangeEvent(state: PLAYER_STATE, error: String? = null) {
        DLog.trace("State: " + state.name)
        mstate = state

        when (state) {
            PLAYER_STATE.PLAY -> {
                isPlaying = true
                isTryPlaying = false
                mLastIsError = false
                mLastPlaySuccessId = mCurrentPlayItem
            }
            PLAYER_STATE.ERROR -> {
                isPlaying = false
                isTryPlaying = false
                mLastIsError = true
                mLastPlaySuccessId = null
            }
            PLAYER_STATE.STOP -> {
                isPlaying = false
                isTryPlaying = false
                mLastIsError = false
                mLastPlaySuccessId = null
            }
            PLAYER_STATE.BUFFERING -> {
                isPlaying = false
                isTryPlaying = true

                // The stored id is read back in onComponentResume to reload the list.
                mCurrentPlayItem?.let {
                    DLog.d(" ===== Setting Id: " + it.id)
                    DPreferences.setString(
                        DApplication.appContext,
                        DCONST.LAST_PLAY_ITEM_ID.name, it.id
                    )
                }
            }
        }
        // Listeners are told only when a current item exists.
        notifyCallback()

        // Focus is held while playing, so another app taking it pauses this one.
        if (state == PLAYER_STATE.PLAY)
            mAudioManager?.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        else
            mAudioManager?.abandonAudioFocus(afChangeListener)
    }

    /**
     * Loss and transient loss go through pause(), ducking is ignored, and a gain calls the
     * player's resume directly.
     */
    private val afChangeListener = object : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {

            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS -> {
                    pause()
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    pause()
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    getPlayer()?.resume()
                }
            }
        }
    }

    fun notifyCallback() {
        mCurrentPlayItem?.let { notify(Pair(mstate, it)) }
    }

    private val mUpdateTimeTask = object : Runnable {
        override fun run() {
            if (isPlaying) {
                val totalDuration = getPlayer()?.getCurPlayDuration()
                val currentDuration = getPlayer()?.getCurPlayPosistion()
            }
        }
    }

    /**
     * Finds the first item with the given id and plays its index.
     */
    fun playRandomId(mediaId: String) {
        // An id that is not in the loaded play list changes nothing.
        val index = mPlayList.indexOfFirst { it.id == mediaId }
        DAssert.verifyElseCrash(index >= 0, "not in play list: $mediaId")
        if (index >= 0) play(index)
    }

    /**
     * Returns the underlying player object for the type, or null when no player is registered for
     * it.
     */
    fun getInternalPlayer(type: PLAYER_TYPE): Any? {
        return playerMap[type]?.getInternalPlayer()
    }
}
