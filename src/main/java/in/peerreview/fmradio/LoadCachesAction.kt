/*
 * Restores the recent, favorite and full station lists from storage. Each recent and favorite
 * entry is processed after loading. The full list goes through NetworkManager.processAndBuildCache
 * instead.
 */
package `in`.peerreview.fmradio

internal object LoadCachesAction: () -> Unit {

    override fun invoke() {
        NetworkManager.recentList.load(CONST.STORAGE_RECENT_PLAYED_LIST)
        NetworkManager.recentList.list.forEach {
            it.process()
        }
        NetworkManager.febList.load(CONST.STORAGE_FEV_LIST)
        NetworkManager.febList.list.forEach {
            it.process()
        }
        NetworkManager.radioList.load(CONST.STORAGE_ALL_LIST)
        NetworkManager.processAndBuildCache()
    }

}
