package `in`.peerreview.fmradio

import `in`.belriren.d.DAssert
import `in`.belriren.d.DCONST
import `in`.belriren.d.DThread

/**
 * Will be executed on App thread
 * First data will be sorted by click count, highest first
 * Then it will be saved in the list
 * Then cache will be saved in storage
 * Then notify UI
 */
internal class FetchDataSuccessHandler(private val onSuccess: (() -> Unit)?): (List<NetworkManager.Radio>) -> Unit {

    override fun invoke(it: List<NetworkManager.Radio>) {
        // This handler must run on the app thread; any other thread crashes here.
        DAssert.verifyElseCrash(DThread.isAppThread(), DCONST.CRASH_WRONG_THREAD.name)
        // Sorts by click count, highest first. A null count ranks like 1, so counts 5, null, 0
        // sort as 5, null, 0.
        val newList = it.toMutableList().sortedWith(compareBy { if (it.count_click != null) -it.count_click.toString().toInt() else -1 })
        NetworkManager.radioList.clear()
        NetworkManager.radioList.insertAll(newList, true)
        // Saving runs in the background, so the cache rebuild and the UI callback do not wait for
        // storage.
        DThread.runOnBackground {
            NetworkManager.radioList.save(CONST.STORAGE_ALL_LIST)
        }
        NetworkManager.processAndBuildCache()
        DThread.runOnUiThread {
            onSuccess?.invoke()
        }
    }
}
