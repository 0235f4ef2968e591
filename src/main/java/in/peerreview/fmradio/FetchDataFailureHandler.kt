package `in`.peerreview.fmradio

import `in`.belriren.d.DThread

/**
 * Notifies the failure callback on the UI thread
 */
internal class FetchDataFailureHandler(private val onFail: (() -> Unit)?): (String) -> Unit {

    override fun invoke(it: String) {
        // The error message is dropped. Only the callback runs, and only on the UI thread.
        DThread.runOnUiThread {
            onFail?.invoke()
        }
    }
}
