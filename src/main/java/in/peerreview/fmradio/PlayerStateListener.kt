/*
 * Turns player state changes into reports keyed by the playing item's id. PLAY reports success,
 * BUFFERING reports a try, and ERROR reports an error. Every other state is ignored.
 */
package `in`.peerreview.fmradio

import `in`.belriren.d.DLog
import `in`.belriren.d.DPlayItem
import `in`.belriren.d.DPlayListManager

internal object PlayerStateListener: (Pair<DPlayListManager.PLAYER_STATE, DPlayItem>) -> Unit {
    override fun invoke(it: Pair<DPlayListManager.PLAYER_STATE, DPlayItem>) {
        DLog.trace()
        when (it.first) {
            DPlayListManager.PLAYER_STATE.PLAY -> NetworkManager.reportSuccess(it.second.id)
            DPlayListManager.PLAYER_STATE.BUFFERING -> NetworkManager.reportTry(it.second.id)
            DPlayListManager.PLAYER_STATE.ERROR -> NetworkManager.reportError(it.second.id)
            else -> {
            }
        }
    }
}
