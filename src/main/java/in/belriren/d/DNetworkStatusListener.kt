/*
 * Adapts a connectivity report into a posted DNetworkStatusUpdate bound to one status view.
 */
package `in`.belriren.d

/**
 * Connectivity reports may arrive off the UI thread, so the view update is posted to it.
 */
internal class DNetworkStatusListener(private val statusView: DNetworkStatusTextView): (Boolean) -> Unit {

    override fun invoke(online: Boolean) {
        DThread.runOnUiThread(DNetworkStatusUpdate(statusView, online))
    }

}
