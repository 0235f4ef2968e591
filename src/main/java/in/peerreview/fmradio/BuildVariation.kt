/*
 * Maps the build flavor to a language code and to a comma-separated list of supported language
 * keywords. getLangForFlavor looks up BuildConfig.FLAVOR in the flavor map, and chooseRightLocale
 * applies that language. For the "radiohunt" flavor, getLangSupported turns the language saved in
 * preferences back into a flavor through mLangToFlavor, then into keywords.
 */
package `in`.peerreview.fmradio

import `in`.belriren.d.DPreferences
import `in`.belriren.d.LocaleHelper

/**
 * Each flavor maps to a language.
 * For the main app, the supported languages follow the language chosen in preferences;
 * other flavors use the languages defined for their own flavor.
 */

private val mFlavorToLangMap = hashMapOf("radiohunt" to "en",
"radiohunt_hindi" to "hi",
        "radiohunt" to "en",
        "radiohunt_hindi" to "hi",
        "radiohunt_tamil" to "ta",
        "radiohunt_telugu" to "te",
        "radiohunt_kannada" to "kn",
        "radiohunt_malayalam" to "ml",
        "radiohunt_marathi" to "mr",
        "radiohunt_bangla" to "bn",
        "radiohunt_punjabi" to "pa",
        "radiohunt_odia" to "or"
)

/**
 * Inverted map, so "ta" gives "radiohunt_tamil". Each language code sits under one flavor, so no
 * entry is lost when the map is inverted.
 */
val mLangToFlavor: Map<String, String> = mutableMapOf<String, String>().apply {
    //map each language back to its flavor
    mFlavorToLangMap.forEach { k, v ->
        put(v, k)
    }
}

object BuildVariation{
    fun getLangForFlavor(): String {
        // A flavor missing from the map, such as "air", falls back to "en".
        return mFlavorToLangMap[BuildConfig.FLAVOR] ?: "en"
    }

    fun isMainApp(): Boolean {
        return BuildConfig.FLAVOR == "radiohunt"
    }

    fun chooseRightLocale(activity: MainActivity) {
        // The locale is set only when none is set yet, so an existing locale is not overwritten.
        if (!LocaleHelper.hasLocalSet(activity)) {
            LocaleHelper.setLocale(activity, getLangForFlavor())
        }
    }

    fun getLangSupported(): String {
        return if(BuildConfig.FLAVOR == "radiohunt")
            // A saved "ta" becomes "radiohunt_tamil" and then "english,tamil,india". An empty or
            // unknown preference becomes "", which yields "".
            getLangSupportedForString(mLangToFlavor[DPreferences.getString(null, CONST.PREF_LANGUAGE, "") ?: ""] ?: "")
        else
            getLangSupportedForString(BuildConfig.FLAVOR)
    }

    fun getLangSupportedForString(flavorString: String): String {
        // "radiohunt" and any unlisted string both give "".
        return when (flavorString) {
            "radiohunt" -> {""}
            "radiohunt_hindi"  -> {"english,hindi,punjabi,panjabi,india"}
            "radiohunt_tamil" -> {"english,tamil,india"}
            "radiohunt_telugu" -> {"english,telugu,india"}
            "radiohunt_kannada" -> {"english,kannada,india"}
            "radiohunt_malayalam" -> {"english,malayalam,india"}
            "radiohunt_marathi" -> {"english,marathi,india"}
            "radiohunt_bangla" -> {"english,bengali,bangla,india"}
            "radiohunt_punjabi" -> {"punjabi,panjabi,india"}
            "radiohunt_odia" -> {"odia,india"}
            "air" -> {"air"}
            else -> {""}
        }
    }
}
