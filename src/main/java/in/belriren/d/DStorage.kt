/*
 * Buffers key/value writes in a concurrent map and hands them to an IStorage backend when the
 * component pauses, while immediate writes and all reads go straight to the backend. setContext
 * must run first, because it initialises the backend. Reads and writes assert that they run on the
 * app thread. Backend failures are reported to telemetry rather than thrown. The disableStorage
 * switch short-circuits both reads and writes.
 */
package `in`.belriren.d

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Read/Write UnBlocking
 */
object DStorage : DHasLifeCycle {

    /**
     * When true, writes return before buffering anything and reads return null, so the backend is
     * never touched.
     */
    var disableStorage = false
    val storage: IStorage = DHawk()
    /**
     * Pending non-immediate writes. A later write to the same key replaces the earlier value, so
     * only the last value per key reaches the backend at flush.
     */
    internal val map = ConcurrentHashMap<String, Any>()

    fun setContext(context: Context) {
        storage.init(context)
    }

    fun read(key: String) = readInternal(key)

    /**
     * A null value with immediate false is dropped by the let, so it neither buffers nor erases
     * anything. With immediate true, the null is passed through to storage.write.
     */
    fun write(key: String, value: Any?, immediate: Boolean = false) {
        DLog.trace()
        if (value is List<*>) {
            DLog.d(key + " => Writing of list of length: " + value.size)
        }
        DAssert.verifyElseCrash(DThread.isAppThread(), DCONST.CRASH_WRONG_THREAD.name)
        if (disableStorage) {
            DLog.d("$key => write ignored as disable storage")
            return
        }
        if (immediate)
            writeInternal(key, value)
        else
            value?.let { map[key] = it }
    }

    fun readAsync(key: String, onComplete: (Any?) -> Unit) =
        DThread.runOnBackgroundAny({
            read(key)
        }, { result ->
            onComplete(result)
        })

    fun writeAsync(key: String, value: Any?, immediate: Boolean = false, onComplete: (()->Unit)? = null) =
        DThread.runOnBackground({
            write(key, value, immediate)
        }, {
            onComplete?.invoke()
        })


    /**
     * Writes every buffered entry through writeInternal on a background task, then empties the
     * buffer. A key whose backend write throws is still cleared, so its value is lost.
     */
    private fun flash() = DThread.runOnBackground({
        DLog.trace()

        for ((key, value) in map) {
            writeInternal(key, value)
        }
        map.clear()
    }, {
        DLog.d("flash complete")
    })

    fun clear() {
        DLog.trace()
        // Buffered writes are dropped too, or the next pause would flush them back.
        map.clear()
        try {
            storage.destroy()
        } catch (e: Exception) {
            DTelemetry.exception(e)
        }
    }


    internal fun writeInternal(key: String, value: Any?) {
        DAssert.verifyElseCrash(DThread.isAppThread(), DCONST.CRASH_WRONG_THREAD.name)
        try {
            storage.write(key, value)
        } catch (e: Exception) {
            DTelemetry.exception(e)
        }
    }

    /**
     * Reads only the backend, never the map, so a value written without immediate is not visible
     * here until a pause has flushed it.
     */
    private fun readInternal(key: String): Any? {
        DAssert.verifyElseCrash(DThread.isAppThread(), DCONST.CRASH_WRONG_THREAD.name)
        DLog.trace()
        if (disableStorage) {
            DLog.d("$key => write ignored as disable storage")
            return null
        }
        try {
            return storage.read(key)
        } catch (e: Exception) {
            DLog.d("$key => Exception while reading data")
            DTelemetry.exception(e)
            return null
        }
    }

    override fun onComponentCreate(context: Context) {
        DLog.trace()
    }

    override fun onComponentResume(context: Context) {
        DLog.trace()
    }

    /**
     * Pausing is what persists the buffered writes.
     */
    override fun onComponentPause(context: Context) {
        flash()
        DLog.trace()
    }

    override fun onComponentDestroy(context: Context) {
        DLog.trace()
    }


}
