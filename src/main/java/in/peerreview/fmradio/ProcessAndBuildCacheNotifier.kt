/*
 * Invokes all main-list rebuild callbacks first, then all tag-list rebuild callbacks.
 */
package `in`.peerreview.fmradio

internal object ProcessAndBuildCacheNotifier: () -> Unit {

    override fun invoke() {
        NetworkManager.mOnMainListRebuildCB.forEach {
            it.invoke()
        }
        NetworkManager.mOnTagListRebuildCB.forEach {
            it.invoke()
        }
    }
}
