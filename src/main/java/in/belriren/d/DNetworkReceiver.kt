/*
 * Tracks whether the device has an active network and tells every listener in connectionCallback
 * each time this is reported. Reports come from a connectivity broadcast receiver, registered per
 * activity between resume and pause, and from a default network callback that init registers once
 * on API 24 and above. Each report sets hasInternet and then calls broadcast with the new value.
 * DNetwork.get reads hasInternet to decide whether to also serve a cached reply.
 */
package `in`.belriren.d

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import java.util.concurrent.CopyOnWriteArrayList

object DNetworkReceiver {
    /**
     * It starts false, so a GET made before the first report also reads the cache.
     */
    var hasInternet: Boolean = false

    private val networkChangeReceiver  = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            DLog.trace()
            val cm = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            // Only the presence of an active network is checked, so hasInternet is true whenever
            // ConnectivityManager reports one.
            if (activeNetwork != null) {
                hasInternet = true
                // Both branches broadcast, so listeners hear every report, including repeats of
                // the same value.
                broadcast()
            } else {
                hasInternet = false
                broadcast()
            }
        }
    }

    /**
     * Listeners run on whichever thread reports the change, so UI work must move to the UI thread,
     * as DNetworkStatusListener does.
     */
    var connectionCallback = CopyOnWriteArrayList<(Boolean) -> Unit>()

    /**
     * One default network callback serves the whole process, however many screens call init.
     */
    private var defaultNetworkCallback: DDefaultNetworkCallback? = null

    fun init(context: Context) {
        val cm: ConnectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Below API 24 no callback is registered, and updates come only from the broadcast
        // receiver while an activity has it registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && defaultNetworkCallback == null) {
            defaultNetworkCallback = DDefaultNetworkCallback()
            cm.registerDefaultNetworkCallback(defaultNetworkCallback!!)
        }
    }

    internal fun broadcast() {
        if (hasInternet) {
            DLog.d("Connected")
        } else {
            DLog.d("Disconneted")
        }
        // Iterating a CopyOnWriteArrayList walks a snapshot, so a listener may remove itself
        // during the loop.
        connectionCallback.forEach {
            it(hasInternet)
        }
    }

    fun registerOnResume(activity: Activity) {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        activity.registerReceiver(networkChangeReceiver, intentFilter)
    }

    /**
     * Must follow a registerOnResume on the same activity, since unregisterReceiver throws
     * IllegalArgumentException for a receiver that isn't registered.
     */
    fun unregisterOnPause(activity: Activity) {
        activity.unregisterReceiver(networkChangeReceiver)

    }

}
