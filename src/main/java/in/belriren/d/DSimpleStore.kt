/*
 * Fetches a typed list from a JSON endpoint. DNetwork performs the GET, and the callback unwraps a
 * status/out envelope, turning each element of the "out" array into an instance of cls with Gson.
 * Every failure path ends in onError.
 */
package `in`.belriren.d

import com.google.gson.Gson
import com.google.gson.JsonParser

import java.util.ArrayList

import org.json.JSONObject

class DSimpleStore<T> {
    fun fetchRemoteList(url: String, cls: Class<T>, onSuccess: (list: List<T>) -> Unit, onError: (msg: String) -> Unit, allowDuplicateRequest: Boolean = false) {
        DNetwork.get(url, object : DNetwork.Callback {
            override fun onSuccess(obj: JSONObject) {
                try {
                    if (obj.getString("status") == "success") {
                        val out = ArrayList<T>()
                        try {
                            val gson = Gson()
                            // For {"status":"success","out":"[{...},{...}]"}, the out text parses
                            // to two elements, giving a list of two. One bad element discards the
                            // whole list. An exception thrown by onSuccess itself is also caught
                            // here.
                            val parser = JsonParser().parse(obj.getString("out"))
                            for (it in parser.asJsonArray) {
                                out.add(gson.fromJson(it, cls))
                            }
                            onSuccess.invoke(out)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            onError.invoke(e.toString())
                            DTelemetry.exception(e, hashMapOf("url" to url))
                        }
                    } else {
                        DTelemetry.markThisPointAsException("Server returns Error", hashMapOf("url" to url))
                        // If msg or status is absent, getString throws, and the outer catch
                        // reports the exception text instead.
                        onError.invoke(obj.getString("msg"))
                    }
                } catch (e: Exception) {
                    DTelemetry.exception(e, hashMapOf("url" to url))
                    onError.invoke(e.toString())
                }
            }

            override fun onError(msg: String) {
                onError.invoke(msg)
            }

            override fun onBeforeSend() {

            }

            override fun onComplete() {

            }

        }, allowDuplicateRequest = allowDuplicateRequest)
    }
}
