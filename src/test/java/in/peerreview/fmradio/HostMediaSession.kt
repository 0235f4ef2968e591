/*
 * Three Robolectric shadows carry media session traffic that no system service relays here. The
 * session shadow records the callback, metadata and playback state in companion fields, so there
 * is one set for the process and the latest session to set a value wins. The controller and
 * transport-control shadows post every call to that recorded callback on the main looper, and read
 * metadata and state back from the same fields. A command sent before the app's session has set
 * its callback finds no callback and is dropped.
 */
package `in`.peerreview.fmradio

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession

/**
 * The system's media session service, which Robolectric lacks: it carries a controller's commands
 * and transport controls to the app's media session callback, and the session's metadata and
 * playback state back to its controllers. The app has one session.
 */
@Implements(MediaSession::class)
class HostMediaSession : ShadowMediaSession() {
    @Implementation
    protected fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        // A null callback is ignored, so the earlier callback stays in place.
        callback?.let { current = it }
    }

    @Implementation
    protected fun setMetadata(value: MediaMetadata?) {
        metadata = value
    }

    @Implementation
    protected fun setPlaybackState(value: PlaybackState?) {
        playbackState = value
    }

    companion object {
        var current: MediaSession.Callback? = null
        var metadata: MediaMetadata? = null
        var playbackState: PlaybackState? = null

        /**
         * Posting rather than calling directly means the callback runs only when the main looper
         * is pumped, for example by waitUntil; if no callback is recorded, the call does nothing.
         */
        fun dispatch(call: (MediaSession.Callback) -> Unit) {
            Handler(Looper.getMainLooper()).post { current?.let(call) }
        }
    }
}

@Implements(MediaController::class)
class HostMediaController : ShadowMediaController() {
    @Implementation
    protected fun sendCommand(command: String, args: Bundle?, cb: ResultReceiver?) =
        HostMediaSession.dispatch { it.onCommand(command, args, cb) }

    @Implementation
    protected fun dispatchMediaButtonEvent(event: android.view.KeyEvent): Boolean {
        HostMediaSession.dispatch {
            // Wraps the key event in an ACTION_MEDIA_BUTTON intent under EXTRA_KEY_EVENT, the form
            // onMediaButtonEvent receives.
            it.onMediaButtonEvent(android.content.Intent(android.content.Intent.ACTION_MEDIA_BUTTON)
                .putExtra(android.content.Intent.EXTRA_KEY_EVENT, event))
        }
        // Reports the event as handled even before the posted callback has run.
        return true
    }

    /**
     * Every controller sees the last metadata and playback state set by any session.
     */
    @Implementation
    override fun getMetadata(): MediaMetadata? = HostMediaSession.metadata

    @Implementation
    override fun getPlaybackState(): PlaybackState? = HostMediaSession.playbackState
}

@Implements(MediaController.TransportControls::class)
class HostTransportControls {
    /**
     * Each transport control only posts the matching callback method; nothing runs until the main
     * looper is pumped.
     */
    @Implementation
    protected fun play() = HostMediaSession.dispatch { it.onPlay() }

    @Implementation
    protected fun pause() = HostMediaSession.dispatch { it.onPause() }

    @Implementation
    protected fun skipToNext() = HostMediaSession.dispatch { it.onSkipToNext() }

    @Implementation
    protected fun skipToPrevious() = HostMediaSession.dispatch { it.onSkipToPrevious() }

    @Implementation
    protected fun playFromMediaId(mediaId: String, extras: Bundle?) = HostMediaSession.dispatch { it.onPlayFromMediaId(mediaId, extras) }
}
