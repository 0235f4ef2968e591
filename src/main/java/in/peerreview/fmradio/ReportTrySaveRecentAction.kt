/*
 * Persists the recently played list under its storage key.
 */
package `in`.peerreview.fmradio

internal object ReportTrySaveRecentAction: () -> Unit {

    override fun invoke() {
        NetworkManager.recentList.save(CONST.STORAGE_RECENT_PLAYED_LIST)
    }
}
