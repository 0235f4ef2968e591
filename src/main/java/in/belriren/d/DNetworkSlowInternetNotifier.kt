/*
 * When posted, this runs the app's slow-internet handler if one is set.
 */
package `in`.belriren.d

internal class DNetworkSlowInternetNotifier : () -> Unit {
    override fun invoke() {
        DNetwork.onSlowInternet?.invoke()
    }
}
