/*
 * Sends HTTP GET and POST requests through one shared OkHttpClient and reports each result to a
 * Callback, parsing reply bodies as JSON objects. A caller's Callback normally hears onBeforeSend,
 * then onSuccess or onError, then onComplete, though an early failure or a rejected duplicate
 * skips some of these. GET marks each URL in isProcessingMap so that a caller can refuse a second
 * request for the same URL. When DNetworkReceiver reports no internet, GET also reads a cached
 * reply from DStorage while still sending the request. POST turns a map or a JSONObject into a
 * JSON body, and its reply goes through process.
 */
package `in`.belriren.d

import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object DNetwork {

    /**
     * A rejected duplicate GET gets only onError, with no onBeforeSend or onComplete, so callers
     * must not wait on onComplete to clear a loading state in that case.
     */
    interface Callback {
        fun onBeforeSend()
        fun onSuccess(obj: JSONObject)
        fun onError(msg: String)
        fun onComplete()
    }

    var onSlowInternet: (() -> Unit)? = null

    /**
     * Every request shares this client and its connection pool; a reply may take up to 180 seconds
     * to connect or read before onError fires.
     */
    private val mClient = OkHttpClient.Builder()
        .connectTimeout(180, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()


    /**
     * Returns true once the call is enqueued and false when it is refused as a duplicate or when
     * building or enqueueing throws.
     */
    fun get(
        url: String,
        callback: Callback?,
        returnCacheIfOffline: Boolean = false,
        rttCutoff: Int = 0,  // when not 0, a response slower than this many milliseconds is reported as slow internet
        allowDuplicateRequest: Boolean = true
    ): Boolean {
        DLog.d(" GET Called: $url")
        // Only callers that pass false consult the map, but every call marks its URL at the next
        // step, so the two kinds of caller still see each other.
        if (!allowDuplicateRequest) {
            if (isProcessingMap.containsKey(url)) {
                DLog.d("Ignoring duplicate request!")
                callback?.onError("Wait! We are processing the request")
                return false
            }
        }
        // The URL is marked before anything can throw, so that each catch branch below has an
        // entry to remove.
        isProcessingMap[url] = true
        try {
            // A malformed URL such as "not a url" makes url() throw IllegalArgumentException,
            // which lands in the generic branch: onError, then onComplete, the entry is removed,
            // and false is returned, with onBeforeSend never called.
            val request = Request.Builder().url(url).get().build()
            callback?.onBeforeSend()
            // The key depends only on url.hashCode(). DNetworkGetResponseHandler writes under this
            // same key when returnCacheIfOffline is set.
            val key = "GET:" + url.hashCode().toString()
            // While offline, the cached body is read through DNetworkCachedReply, and the network
            // call below is still enqueued.
            if (!DNetworkReceiver.hasInternet) {
                DLog.e("Getting cache for offline...")
                DStorage.readAsync(key, DNetworkCachedReply(url, callback))
            }
            // The time is taken just before enqueueing, so the handler's elapsed time covers only
            // the network call and not the cache read above.
            val startTS = System.currentTimeMillis()
            mClient.newCall(request).enqueue(
                DNetworkGetResponseHandler(
                    url,
                    callback=callback,
                    rttCutoff=rttCutoff,
                    startTS=startTS,
                    returnCacheIfOffline=returnCacheIfOffline,
                    offlineKey=key
                )
            )
            return true
        } catch (e: SocketException) {
            DLog.ex(e)
            callback?.onError("Internal error:" + e.message)
            callback?.onComplete()
            isProcessingMap.remove(url)
        } catch (e: SocketTimeoutException) {
            DLog.ex(e)
            callback?.onError("Internal error:" + e.message)
            callback?.onComplete()
            isProcessingMap.remove(url)
        } catch (e: Exception) {
            DTelemetry.exception(e, hashMapOf("url" to url))
            DLog.ex(e)
            callback?.onError("Internal error:" + e.message)
            DLog.d(" GET ERROR: " + e.message)
            callback?.onComplete()
            isProcessingMap.remove(url)
        }
        DAssert.crashIfControlIsHere()
        return false
    }

    /**
     * Only the presence of a key matters; the Boolean value is never read here.
     */
    internal val isProcessingMap: ConcurrentHashMap<String, Boolean>  = ConcurrentHashMap<String, Boolean>()



    /**
     * Calls onComplete exactly once on every path, after onSuccess or onError. Both a null body
     * and a body that is not a JSON object become onError: "[1,2]" or "" make the JSONObject
     * constructor throw, and that is caught.
     */
    fun process(url: String, data: String?, callback: Callback?) {
        if (data == null) {
            DLog.markPoint("Empty Data")
            callback?.onError("Empty Data for url:$url")
        } else {
            try {
                val obj = JSONObject(data)
                callback?.onSuccess(obj)
            } catch (e: Exception) {
                DLog.ex(e)
                DTelemetry.exception(e, hashMapOf("data" to data, "url" to url))
                DLog.e(" Some Internal error occurs" + e.message)
                callback?.onError("Internal error happened while parsing the json object")
            }
        }
        callback?.onComplete()
    }


    /**
     * A null map posts an empty object "{}". If a value can't be put, for example a NaN double, it
     * returns false without calling the callback at all.
     */
    fun post(url: String, data: Map<String, Any>? = null, callback: Callback? = null): Boolean {
        try {
            val object_ = JSONObject()
            if (data != null) {
                try {
                    for ((key, value) in data) {
                        object_.put(key, value)
                    }
                } catch (e: Exception) {
                    DTelemetry.exception(e, hashMapOf("data" to data, "url" to url))
                    e.printStackTrace()
                    return false
                }
            }
            return postInternal(url, object_, callback)
        } catch (e: Exception) {
            DAssert.crashIfControlIsHere()
            callback?.onError("Internal error:" + e.message)
            DLog.d("POST ERROR: " + e.message)
            callback?.onComplete()
        }
        return false
    }

    /**
     * Sends the given object unchanged.
     */
    fun post(url: String, jsonObject: JSONObject, callback: Callback? = null): Boolean {
        try {
            return postInternal(url, jsonObject, callback)
        } catch (e: Exception) {
            callback?.onError("Internal error:" + e.message)
            DLog.d("POST ERROR: " + e.message)
            callback?.onComplete()
        }
        return false
    }

    /**
     * Returns true once enqueued; the reply is handled later on an OkHttp thread.
     */
    private fun postInternal(url: String, json: JSONObject, callback: Callback? = null): Boolean {
        DLog.d(" POST Called: $url with data: $json")

        try {
            val JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
            val body = json.toString().toRequestBody(JSON)
            callback?.onBeforeSend()
            val req = Request.Builder()
                .url(url)
                .post(body)
                .build()
            mClient.newCall(req).enqueue(object : okhttp3.Callback {
                // On a transport failure process is skipped, so onError and onComplete are called
                // here directly.
                override fun onFailure(call: Call, e: IOException) {
                    DTelemetry.exception(e, hashMapOf("url" to url))
                    DLog.ex(e)
                    callback?.onError("Internal error:" + e.message)
                    DLog.d(" POST ERROR: " + e.message)
                    callback?.onComplete()
                }

                // Any HTTP status arrives here, and the body goes to process whatever the code, so
                // a 500 reply with a JSON object body still reaches onSuccess. string() reads the
                // whole body at once.
                override fun onResponse(call: Call, response: Response) {
                    val data = response.body?.string()
                    DLog.d(" POST SUCCESS: $data")
                    process(url, data, callback)
                }
            })
            return true
        } catch (e: SocketException) {
            DLog.ex(e)
            callback?.onError("Internal error:" + e.message)
            callback?.onComplete()
            DAssert.crashIfControlIsHere()
        } catch (e: SocketTimeoutException) {
            DLog.ex(e)
            callback?.onError("Internal error:" + e.message)
            callback?.onComplete()
            DAssert.crashIfControlIsHere()
        } catch (e: Exception) {
            callback?.onError("Internal error:" + e.message)
            DLog.d("POST ERROR: " + e.message)
            callback?.onComplete()
            DAssert.crashIfControlIsHere()
        }
        DAssert.crashIfControlIsHere()
        return false
    }
}
