/*
 * Runs playback as a foreground media service that links an Android media session to the shared
 * unifiedPlayer. Media buttons and transport controls reach the session callback, which forwards
 * them to unifiedPlayer. Player state changes come back through playerCb, which republishes
 * session metadata and playback state and swaps the foreground notification. onCreate runs init
 * once to register playerCb, build the session and listen for a local QUIT broadcast, and
 * onDestroy runs cleanup to undo this.
 */
package `in`.belriren.android.utils.new_

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import `in`.belriren.android.utils.new_.MediaPlayerClient.unifiedPlayer
import `in`.belriren.android.utils.new_.MediaStyleNotification.Type
import `in`.belriren.android.utils.new_.MediaStyleNotification.getNotification
import `in`.belriren.d.DAssert
import `in`.belriren.d.DLocalBroadcast
import `in`.belriren.d.DLog
import `in`.belriren.d.DPlayItem
import `in`.belriren.d.DPlayListManager
import `in`.belriren.d.DPlayListManager.PLAYER_STATE
import `in`.belriren.d.DTelemetry
import `in`.belriren.d.DUtils
import `in`.belriren.d.PLAYER_TYPE

import java.util.concurrent.atomic.AtomicBoolean

class MediaPlaybackService : MediaBrowserServiceCompat() {
  fun isInit() = isInit
  /**
   * Assigned only in initMediaSessionCompat; the lazy below reads it on first use, so nothing may
   * touch mMediaSessionCompat before init has run.
   */
  private lateinit var mutablemMediaSessionCompat: MediaSessionCompat
  private val mMediaSessionCompat by lazy { mutablemMediaSessionCompat }
  private val isInit = AtomicBoolean(false)

  /**
   * Forwards each session request straight to unifiedPlayer without checking the player's current
   * state.
   */
  private val mMediaSessionCompatCallback = object : MediaSessionCompat.Callback() {

    override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
      mediaId?.let {
        unifiedPlayer.playRandomId(mediaId)
      }
    }

    override fun onPlay() {
      unifiedPlayer.resume()
    }

    override fun onPause() {
      unifiedPlayer.pause()
    }

    override fun onSkipToNext() {
      unifiedPlayer.playNext()
    }

    override fun onSkipToPrevious() {
      unifiedPlayer.playPrev()
    }

    override fun onSeekTo(pos: Long) {
      unifiedPlayer.seekTo(pos)
    }

    override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
      DLog.trace()
      when (command) {
        "LOAD_PLAY_LIST" -> {
          // Expects a parcelable "list" of DPlayItem, plus "index", "playNow" and "player_type"; a
          // missing index or playNow reads as 0 or false, and a type name not in PLAYER_TYPE makes
          // valueOf throw.
          val typ = extras?.getString("player_type") ?: "AUDIO"
          // With no extras or no list the command is dropped, and cb is not answered on any path.
          if (extras == null || extras.getParcelableArrayList<DPlayItem>("list") == null) return
          unifiedPlayer.load(extras.getParcelableArrayList("list"),
              extras.getInt("index"), extras.getBoolean("playNow"), PLAYER_TYPE.valueOf(typ))
        }
      }
    }

    // Returns RemoteControlReceiver's result, which tells the session whether the button event was
    // handled.
    override fun onMediaButtonEvent(event: Intent): Boolean {
      return RemoteControlReceiver.handleMediaButtonIntent(this@MediaPlaybackService,
          event)
    }
  }

  override fun onCreate() {
    DLog.trace()
    super.onCreate()
    // Uses the same key as onDestroy, so the two calls time the service's lifetime.
    DTelemetry.timeitStart("in.peerreview.fmradio.FMMusicService")
    init()
  }

  override fun onDestroy() {
    DLog.trace()
    DTelemetry.timeitEnd("in.peerreview.fmradio.FMMusicService")
    cleanup()
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    DLog.trace()
    // Passes a media-button intent, if there is one, on to the session callback above.
    MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent)
    // Runs on every start, so startForeground follows startForegroundService on Android O and
    // later.
    showRightNotification()
    return START_STICKY
  }

  /**
   * Picks the notification from the player flags: playing gives PLAY, paused gives NOT_PLAY, and
   * neither flag gives LOADING.
   */
  private fun showRightNotification() {
    when {
      unifiedPlayer.isPlaying -> {
        startForeground(NOTIFICATION_ID,
            getNotification(this, mMediaSessionCompat, Type.PLAY))
      }
      unifiedPlayer.isPaused -> {
        startForeground(NOTIFICATION_ID,
            getNotification(this, mMediaSessionCompat, Type.NOT_PLAY))
      }
      else -> {
        startForeground(NOTIFICATION_ID,
            getNotification(this, mMediaSessionCompat, Type.LOADING))
      }
    }
  }

  private val dLocalrecv = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      DLog.trace()
      // A missing CMD reads as -1, which matches no ordinal; only QUIT is acted on.
      when (intent.getIntExtra("CMD", -1)) {
        DPlayListManager.CMD.QUIT.ordinal -> this@MediaPlaybackService.stopPlayerService()
      }
    }

  }

  /**
   * Holds all initialization logic of this [Service]. Runs only once until [cleanup].
   *
   */
  private fun init() {
    // getAndSet checks and sets the flag in one atomic step, so concurrent calls cannot both get
    // past it.
    if (isInit.getAndSet(true)) return
    DLog.trace()
    unifiedPlayer.addUiCallback(playerCb)
    unifiedPlayer.onComponentCreate(this)
    initMediaSessionCompat()
    DLocalBroadcast.registerLocalReceiver(dLocalrecv)
  }

  /**
   * Holds all cleanup logic of this [Service]
   *
   */
  private fun cleanup() {
    // Crashes through DAssert if cleanup runs without a prior init.
    DAssert.verifyElseCrash(isInit.get(), "You must have an init")
    DLog.trace()
    DLocalBroadcast.unregisterLocalReceiver(dLocalrecv)
    unifiedPlayer.removeUiCallback(playerCb)
    mMediaSessionCompat.release()
    unifiedPlayer.onComponentDestroy(this)
    isInit.set(false)
    DUtils.killProcess()
  }

  override fun onGetRoot(clientPackageName: String, clientUid: Int,
                         rootHints: Bundle?): BrowserRoot {
    // Any client may connect, but the root id is a fixed string and onLoadChildren always sends an
    // empty list, so there is nothing to browse.
    return BrowserRoot("NOT_IMPLEMENTED", null)
  }

  override fun onLoadChildren(parentMediaId: String,
                              result: Result<List<MediaBrowserCompat.MediaItem>>) {
    result.sendResult(emptyList())
  }

  private fun stopPlayerService() {
    DLog.trace()
    // Removes the notification along with foreground status; stopSelf then leads to onDestroy and
    // cleanup once no client stays bound.
    stopForeground(true)
    MediaStyleNotification.clearAllNotification(this)
    stopSelf()
  }

  /**
   * Maps each player state to a session state and a notification; BUFFERING is reported to the
   * session as playing but shows the TRY_PAY notification.
   */
  private val playerCb: (Pair<PLAYER_STATE, DPlayItem>) -> Unit = { it: Pair<PLAYER_STATE, DPlayItem> ->
    when (it.first) {
      PLAYER_STATE.BUFFERING -> {
        updatePlaybackState(PlaybackState.STATE_PLAYING)
        // Drops foreground status but keeps the notification, then startForeground with the same
        // NOTIFICATION_ID replaces it with the new type.
        stopForeground(false)
        startForeground(NOTIFICATION_ID,
            getNotification(baseContext, mMediaSessionCompat, Type.TRY_PAY))
      }
      PLAYER_STATE.PLAY -> {
        updatePlaybackState(PlaybackState.STATE_PLAYING)
        stopForeground(false)
        startForeground(NOTIFICATION_ID,
            getNotification(baseContext, mMediaSessionCompat, Type.PLAY))
      }
      PLAYER_STATE.STOP -> {
        updatePlaybackState(PlaybackState.STATE_PAUSED)
        stopForeground(false)
        startForeground(NOTIFICATION_ID,
            getNotification(baseContext, mMediaSessionCompat, Type.NOT_PLAY))
      }
      PLAYER_STATE.ERROR -> {
        updatePlaybackState( PlaybackState.STATE_ERROR)
        stopForeground(false)
        startForeground(NOTIFICATION_ID,
            getNotification(baseContext, mMediaSessionCompat, Type.ERROR))
      }
    }
  }

  private fun initMediaSessionCompat() : MediaSessionCompat {
    DLog.trace()
    // Create a MediaSessionCompat
    mutablemMediaSessionCompat = MediaSessionCompat(applicationContext, "TEST").apply {

      // Enable callbacks from MediaButtons and TransportControls
      setFlags(
          MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
              MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
      )
      setCallback(mMediaSessionCompatCallback)
      // Publishing the token lets MediaBrowser clients connect to this session.
      setSessionToken(sessionToken)
      isActive = true
    }
    DLog.markEnd()
    return mutablemMediaSessionCompat
  }

  /**
   * Publishes the current item's metadata and the given playback state on the session.
   *
   */
  private fun updatePlaybackState(state: Int) {
    // Every field comes from mCurrentPlayItem, so each is put as null when there is no current
    // item; subtitle fills album, display subtitle and album artist.
    val metadata = MediaMetadataCompat.Builder()
    metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, unifiedPlayer.mCurrentPlayItem?.title)
    metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, unifiedPlayer.mCurrentPlayItem?.subtitle)
    metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, unifiedPlayer.mCurrentPlayItem?.subtitle)
    metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, unifiedPlayer.mCurrentPlayItem?.subtitle)
    mMediaSessionCompat.setMetadata(metadata.build())
    // Position is always 0 and speed 1.0, so clients cannot show real progress.
    mMediaSessionCompat.setPlaybackState(
        PlaybackStateCompat.Builder()
            .setState(
                state,
                0L,
                1.0f
            ).build()
    )
  }

  companion object {
    private const val NOTIFICATION_ID = 111

    /**
     * From Android O on, a start from the background must be a foreground start, and the service
     * must then call startForeground, which onStartCommand does.
     */
    fun startService(context: Context) {
      // start service
      Intent(context, MediaPlaybackService::class.java).also { intent ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          context.startForegroundService(intent)
        else
          context.startService(intent)
      }
    }

    /**
     * Requests a stop; onDestroy and cleanup follow once no client remains bound.
     */
    fun stopService(context: Context) {
      //stop service
      Intent(context, MediaPlaybackService::class.java).also { intent ->
        context.stopService(intent)
      }
    }
  }

}
