/*
 * Finishes one OkHttp GET for DNetwork. A slow reply is flagged, the body is read, and a failed or
 * error-status reply is routed through onFailure. A good body is cached when asked, passed to
 * process, and then the url is released from isProcessingMap.
 */
package `in`.belriren.d

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Response handler for DNetwork.get. Both outcomes remove url from isProcessingMap, so a later GET
 * that disallows duplicates is accepted again.
 */
internal class DNetworkGetResponseHandler(private val url: String, private val callback: DNetwork.Callback?, private val rttCutoff: Int, private val startTS: Long, private val returnCacheIfOffline: Boolean, private val offlineKey: String): Callback {

    override fun onFailure(call: Call, e: IOException) {
        // The failure is recorded and logged, then the callback gets onError followed by
        // onComplete, and the url is released last.
        DTelemetry.exception(e, hashMapOf("url" to url))
        DLog.ex(e)
        callback?.onError("Internal error:" + e.message)
        DLog.d(" GET ERROR: " + e.message)
        callback?.onComplete()
        DNetwork.isProcessingMap.remove(url)
    }

    override fun onResponse(call: Call, response: Response) {
        // With rttCutoff 500, a response arriving 650 ms after startTS triggers the slow-internet
        // handler on the UI thread. The response is still processed normally.
        if (rttCutoff != 0 && System.currentTimeMillis() - startTS > rttCutoff) {
            DLog.d("SlowInternet connection detected with ${System.currentTimeMillis() - startTS} > $rttCutoff")
            DThread.runOnUiThread(DNetworkSlowInternetNotifier())
        }
        // A body that fails to arrive, or an error status, ends as a failure and is not cached.
        val data = try { response.body?.string() } catch (e: IOException) { return onFailure(call, e) }
        // An error status is turned into a failure that carries the code and the body text.
        if (!response.isSuccessful)
            return onFailure(call, IOException("HTTP ${response.code}: $data"))
        // A null body is recorded in telemetry but is still passed on to process.
        if (data == null)
            DTelemetry.markThisPointAsException("SERVER RETURNS EMPTY DATA", hashMapOf("url" to url))
        DLog.d(" GET SUCCESS: $data")
        // Caching stores the body under offlineKey on another thread, so DNetworkCachedReply can
        // replay it later.
        if(returnCacheIfOffline)
            DStorage.writeAsync(offlineKey, data)
        DNetwork.process(url, data, callback)
        // Released only after process returns, so a duplicate-blocked GET for the same url stays
        // blocked until the callback has run.
        DNetwork.isProcessingMap.remove(url)
    }

}
