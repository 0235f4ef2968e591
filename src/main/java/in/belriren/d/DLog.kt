/*
 * Wraps android.util.Log under one tag. Trace, debug and info are dropped unless the logs are
 * shown; errors and exceptions always print. markTime is shared state, updated on every mark so
 * that each mark reports the gap since the previous one.
 */
package `in`.belriren.d

import android.util.Log

/**
 * Logging through android.util.Log under one tag. Debug builds and FORCE_SHOW (the release-log
 * switch) show trace, debug and info lines; errors are always shown.
 */
object DLog {
    private const val TAG = "DLog"
    var FORCE_SHOW = false
    /**
     * The first mark measures from when this object was initialised.
     */
    private var markTime = System.currentTimeMillis()

    private fun isShown() = FORCE_SHOW || DUtils.isDebug

    /**
     * Names the calling method, as "Class.method: msg".
     */
    fun trace(msg: String? = null) {
        if (!isShown()) return
        // getOrNull turns a stack shorter than four frames into "null.null" names rather than an
        // exception.
        val caller = Thread.currentThread().stackTrace.getOrNull(3)
        Log.d(TAG, "${caller?.className?.substringAfterLast('.')}.${caller?.methodName}: ${msg ?: ""}")
    }

    fun d(msg: String) {
        if (isShown()) Log.d(TAG, msg)
    }

    fun i(msg: String) {
        if (isShown()) Log.i(TAG, msg)
    }

    fun e(msg: String) = Log.e(TAG, msg)

    fun e(tag: String, msg: String) = Log.e(tag, msg)

    fun ex(e: Throwable) = Log.e(TAG, e.message, e)

    /**
     * Marks a point on the way, with the time since the last mark.
     */
    fun markPoint(msg: String? = null) {
        val now = System.currentTimeMillis()
        // For example, marks at 1000 ms and 1250 ms log "MARK +250ms".
        trace("MARK +${now - markTime}ms ${msg ?: ""}")
        // Updated even when traces are hidden, so gaps stay correct when FORCE_SHOW is switched
        // on.
        markTime = now
    }

    fun markEnd() = markPoint("END")

    fun markPerf() = markPoint("PERF")
}
