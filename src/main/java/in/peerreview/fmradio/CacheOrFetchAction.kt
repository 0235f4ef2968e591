/*
 * When the station list already has entries, it reports success on the UI thread at once. It then
 * refetches after a delay of 1000 * 10 with no callbacks. Otherwise it fetches now and passes both
 * callbacks.
 */
package `in`.peerreview.fmradio

import `in`.belriren.d.DLog
import `in`.belriren.d.DThread

internal class CacheOrFetchAction(
        private val onSuccess: () -> Unit,
        private val onFail: () -> Unit): () -> Unit {

    override fun invoke() {
        if(NetworkManager.radioList.size() > 0){
            DLog.d("Read from cache")
            DThread.runOnUiThread {
                onSuccess.invoke()
            }
            DThread.runOnUiThreadWithDelay({
                NetworkManager.fetchData(null, null)
            }, 1000 * 10)
        }
        else NetworkManager.fetchData(onSuccess, onFail)
    }
}
