/*
 * Enumerates config keys, each paired with a fixed lookup string.
 */
package `in`.belriren.d

enum class DGK(val string:String) {
    GK_ANNOUNCEMENT("ANTX"),
    GK_ANNOUNCEMENT_DL("ANDL"),
    GK_MARKET_URL("MURL"),
    GK_SHOW_ADS_IN_DEBUG("ADS"),
    GK_ENABLE_RELEASE_TEST("RTEST"),
    GK_ENABLE_RELEASE_LOG("RLOG"),
    GK_IS_FIRST_BOOT_DONE("FBOOT"),
    GK_ENABLE_VIDEO("EVD"),
    GK_INTERSTITIAL_AD_FRQ("IAF"),
    GK_SHOW_SIMILAR_CHANNEL("SSC"),
    GK_MIN_VERSION("min_version"),
    GK_NO_FORCE_ADS_LOAD("NFAL"),
    GK_RATE_DIALOG_STATEGY("RDS");

    companion object {
        /**
         * The reverse lookup by string throws for an unknown string instead of returning null.
         */
        fun getDGK(string:String) = values().firstOrNull { it.string == string } ?: throw Exception("Invalid Gk String")
    }
}
