/*
 * Feeds a stored GET body back through process. Calls with a null value are ignored, so nothing is
 * delivered when nothing was cached.
 */
package `in`.belriren.d

/**
 * Hands a GET body cached for offline use to DNetwork.process, as if it had just arrived.
 */
internal class DNetworkCachedReply(private val url: String, private val callback: DNetwork.Callback?) : (Any?) -> Unit {
    override fun invoke(data: Any?) {
        if (data != null)
            // A stored value that is not a String reaches process as null.
            DNetwork.process(url, data as? String, callback)
    }
}
