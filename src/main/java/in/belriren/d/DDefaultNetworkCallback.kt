/*
 * Mirrors system connectivity into DNetworkReceiver. Each default-network change sets the shared
 * hasInternet flag first and then calls broadcast, so listeners always read the new value.
 */
package `in`.belriren.d

import android.net.ConnectivityManager
import android.net.Network

/**
 * The default-network callback of DNetworkReceiver: keeps hasInternet and tells the listeners.
 */
internal class DDefaultNetworkCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        DNetworkReceiver.hasInternet = true
        DNetworkReceiver.broadcast()
    }

    override fun onLost(network: Network) {
        DNetworkReceiver.hasInternet = false
        DNetworkReceiver.broadcast()
    }
}
