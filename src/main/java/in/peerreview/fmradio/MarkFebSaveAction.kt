/*
 * Persists the favorite list under the favorites storage key.
 */
package `in`.peerreview.fmradio

internal object MarkFebSaveAction: () -> Unit {

    override fun invoke() {
        NetworkManager.febList.save(CONST.STORAGE_FEV_LIST)
    }
}
