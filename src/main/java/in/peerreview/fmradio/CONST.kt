/*
 * Holds shared string keys: telemetry event names, storage keys for the favorite, recently played
 * and full station lists, and the language preference key.
 */
package `in`.peerreview.fmradio

object CONST {
    const val TELEMETRY_PLAYER_TRY = "TELEMETRY_PLAYER_TRY"
    const val TELEMETRY_PLAYER_SUCCESS = "TELEMETRY_PLAYER_SUCCESS"
    const val TELEMETRY_PLAYER_ERROR = "TELEMETRY_PLAYER_ERROR"
    const val TELEMETRY_CLICK_VOLUME_CONTROL = "TELEMETRY_CLICK_VOLUME_CONTROL"
    /**
     * Saved lists are read back by these exact keys, so changing a key leaves earlier saved data
     * unread.
     */
    const val STORAGE_FEV_LIST = "STORAGE_FEV_LIST_82"
    const val STORAGE_RECENT_PLAYED_LIST = "RECENT_PLAYED_LIST_82"
    const val STORAGE_ALL_LIST = "ALL_LIST_82"

    const val PREF_LANGUAGE = "PREF_LANGUAGE"
}
