/*
 * Turns hardware media-button key events into local broadcast commands for the playlist manager.
 * onReceive and any other caller holding a media-button intent share the companion function. That
 * function reads the KeyEvent extra, acts only on key-down and broadcasts the ordinal of the
 * matching CMD value.
 */
package `in`.belriren.android.utils.new_

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

import `in`.belriren.d.DLocalBroadcast
import `in`.belriren.d.DLog
import `in`.belriren.d.DPlayListManager

class RemoteControlReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Returns true for any key-down event, including keys that send nothing, and false for a
         * null intent, a missing event or a key-up. Because only key-down is handled, each button
         * press produces at most one command.
         */
        fun handleMediaButtonIntent(mContext: Context?, intent: Intent?) : Boolean {
            if (intent == null) return false
            val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)

            if (event != null) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    DLog.trace(event.keyCode.toString())
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_MEDIA_NEXT -> {
                            // Only the ordinal is sent, so the listener must decode it with the
                            // same CMD ordering; reordering CMD changes which command each key
                            // triggers.
                            DLocalBroadcast.sendCMDLocalBroadcast(DPlayListManager.CMD.NEXT.ordinal)
                        }
                        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                            DLocalBroadcast.sendCMDLocalBroadcast(DPlayListManager.CMD.PREVIOUS.ordinal)
                        }
                        KeyEvent.KEYCODE_MEDIA_STOP -> {
                            DLocalBroadcast.sendCMDLocalBroadcast(DPlayListManager.CMD.QUIT.ordinal)
                        }
                        // The headset hook and the play/pause key both map to PLAY_PAUSE, so a
                        // single-button headset toggles playback.
                        KeyEvent.KEYCODE_HEADSETHOOK -> {
                            DLocalBroadcast.sendCMDLocalBroadcast(DPlayListManager.CMD.PLAY_PAUSE.ordinal)
                        }
                        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                            DLocalBroadcast.sendCMDLocalBroadcast(DPlayListManager.CMD.PLAY_PAUSE.ordinal)
                        }
                        KeyEvent.KEYCODE_MEDIA_PLAY -> {
                            DLocalBroadcast.sendCMDLocalBroadcast(DPlayListManager.CMD.PLAY.ordinal)
                        }
                        KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                            DLocalBroadcast.sendCMDLocalBroadcast(DPlayListManager.CMD.PAUSE.ordinal)
                        }
                        else -> {
                        }
                    }
                    return true
                }
            }

            return false
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The handled flag is ignored here; the receiver always treats the broadcast as consumed.
        handleMediaButtonIntent(context, intent)
    }
}
