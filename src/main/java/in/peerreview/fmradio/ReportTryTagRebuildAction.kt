/*
 * Invokes every tag-list rebuild callback, with the same body as MarkFebNotifyTagListeners.
 */
package `in`.peerreview.fmradio

internal object ReportTryTagRebuildAction: () -> Unit {

    override fun invoke() {
        NetworkManager.mOnTagListRebuildCB.forEach {
            it.invoke()
        }
    }
}
