/*
 * Invokes each callback in NetworkManager.mOnTagListRebuildCB with no arguments.
 */
package `in`.peerreview.fmradio

internal object MarkFebNotifyTagListeners: () -> Unit{

    override fun invoke() {
        NetworkManager.mOnTagListRebuildCB.forEach {
            it.invoke()
        }
    }
}
