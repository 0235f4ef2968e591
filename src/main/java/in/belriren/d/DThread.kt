/*
 * Provides one main-looper Handler for UI work and one daemon single-thread executor for
 * background work. Jobs run one at a time in submission order. The combined calls run a job in the
 * background and post its follow-up to the UI thread.
 */
package `in`.belriren.d

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * The UI thread and the app thread: background work runs in order on one app thread, off the UI
 * thread, and its follow-up comes back to the UI thread.
 */
object DThread {
    private val uiHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Daemon, so the thread never keeps the process alive.
     */
    private val appExecutor = Executors.newSingleThreadExecutor { Thread(it, "DThread-app").apply { isDaemon = true } }

    fun isUIThread() = Looper.myLooper() == Looper.getMainLooper()

    /**
     * True on any thread other than the main one, not only the app executor.
     */
    fun isAppThread() = !isUIThread()

    fun runOnUiThread(block: () -> Unit) {
        // Runs inline when already on the UI thread, so the block may run before this call
        // returns.
        if (isUIThread()) block() else uiHandler.post(block)
    }

    fun runOnUiThreadWithDelay(block: () -> Unit, ms: Long) {
        // Always posts, even from the UI thread.
        uiHandler.postDelayed(block, ms)
    }

    fun runOnBackground(background: () -> Unit) {
        appExecutor.execute {
            try {
                background()
            } catch (e: Exception) {
                DLog.ex(e)
                DTelemetry.exception(e)
            }
        }
    }

    fun runOnBackground(background: () -> Unit, then: () -> Unit) =
        runOnBackgroundAny(background, { runOnUiThread(then) })

    fun <T> runOnBackgroundAny(background: () -> T, then: (T) -> Unit) =
        runOnBackground {
            val result = background()
            // If background throws, then is never called.
            uiHandler.post { then(result) }
        }
}
