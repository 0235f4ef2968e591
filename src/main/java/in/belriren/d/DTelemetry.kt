/*
 * Keeps an in-memory list of named events with parameters and logs each one. Spans pair
 * timeitStart with timeitEnd by name. exception and markThisPointAsException add where the error
 * came from. flashAll, also run on component destroy, logs the count and empties the list.
 */
package `in`.belriren.d

import android.content.Context
import java.util.Collections

/**
 * Records app events (actions, hits, exceptions and timed spans) and logs each one. Nothing is
 * sent anywhere: flashAll only logs what was recorded and empties the record.
 */
object DTelemetry : DHasLifeCycle {
    data class Event(val name: String, val params: Map<String, Any?>? = null)

    /**
     * Synchronized because events may be added from any thread.
     */
    val events: MutableList<Event> = Collections.synchronizedList(ArrayList())
    /**
     * Accessed only inside synchronized(spans).
     */
    private val spans = HashMap<String, Long>()

    fun init(context: Context) {
        action("TELEMETRY_INIT", hashMapOf("app_id" to context.packageName))
    }

    /**
     * Starting a name again overwrites its start time.
     */
    fun timeitStart(name: String) = synchronized(spans) { spans[name] = System.currentTimeMillis() }

    /**
     * Records the elapsed time of the span; a span that never started is recorded as an error.
     */
    fun timeitEnd(name: String) {
        // Removal means a second end for the same name is recorded as an error.
        val start = synchronized(spans) { spans.remove(name) }
        if (start == null)
            action(DCONST.ERROR_TIME_IT_REPORTING.name, hashMapOf("name" to name))
        else
            action("TIMEIT_$name", hashMapOf("ms" to System.currentTimeMillis() - start))
    }

    fun action(name: String, params: Map<String, Any?>? = null) {
        events.add(Event(name, params))
        DLog.d("TELEMETRY $name $params")
    }

    fun hitTracker(name: String) = action(name)

    fun exception(e: Throwable, params: Map<String, Any?>? = null, depth: Int = 1) {
        val place = e.stackTrace.getOrNull(depth - 1)?.toString()
        // Given params come first, so their "error" or "at" keys are overwritten. With depth 1,
        // "at" is the frame where the Throwable was made.
        action("EXCEPTION", (params ?: emptyMap()) + mapOf("error" to e.toString(), "at" to place))
    }

    fun markThisPointAsException(msg: String, params: Map<String, Any?>? = null) =
        exception(Exception(msg), params, 2)

    fun flashAll() {
        DLog.d("TELEMETRY flushing ${events.size} events")
        // Clears the record without sending it anywhere.
        events.clear()
    }

    override fun onComponentCreate(c: Context) {
    }

    override fun onComponentResume(c: Context) {
    }

    override fun onComponentPause(c: Context) {
    }

    override fun onComponentDestroy(c: Context) {
        flashAll()
    }
}
