package `in`.belriren.d

internal class DNetworkGet2OnResponse1 : () -> Unit {
    override fun invoke() {
        DNetwork.onSlowInternet?.invoke()
    }
}
