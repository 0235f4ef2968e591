package `in`.belriren.d

/**
 * Connectivity reports may arrive off the UI thread, so the view update is posted to it.
 */
internal class DNetworkStatusTextView1(val statusView: DNetworkStatusTextView): (Boolean) -> Unit {

    override fun invoke(online: Boolean) {
        DThread.runOnUiThread(DNetworkStatusTextView11(this, online))
    }

}
