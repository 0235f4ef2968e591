/*
 * Stores a chosen language code in shared preferences and applies it to a Context's configuration.
 * onAttach reads the stored code, or a default, and hands it to setLocale, which saves it again
 * and then takes one of two paths. On API 24 and up it returns a new configured Context; on older
 * versions it updates the given Context's resources in place. Both paths also change the
 * process-wide default Locale.
 */
package `in`.belriren.d

import android.annotation.TargetApi
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.Locale

/**
 * Helps with localization
 */
object LocaleHelper: DInitNeeded() {
    private const val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"

    /**
     * With no Context this returns null; otherwise it returns whatever setLocale returns.
     */
    fun onAttach(context: Context?, defaultLanguage: String): Context? {
        val lang: String? = getPersistedData(context, defaultLanguage)
        return if (context != null) {
            setLocale(context, lang)
        } else context
    }

    private fun getPersistedData(context: Context?, defaultLanguage: String): String? {
        return if (context == null) defaultLanguage
        else DPreferences.getSharedPreferences(context).getString(SELECTED_LANGUAGE, defaultLanguage)
    }

    /**
     * Sets or updates the locale for the given Context
     *
     * @param context Context for which to set the locale for
     * @param language Used to set the locale for the given Context
     * @return Context with locale set
     */
    fun setLocale(context: Context?, language: String?): Context? {
        DLog.trace()
        // A null language returns null before anything is saved or applied.
        if (language == null) {
            return null
        }
        // This runs even for a null Context, but persist then returns without writing.
        persist(context, language)
        return if (context != null) {

            // updating the language for devices above android nougat
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                updateResources(context, language)
            } else updateResourcesLegacy(context, language)

            // for devices having lower version of android os
        } else context
    }

    /**
     * Uses an empty string as the default, so it is true only when some language is stored; a null
     * Context always gives false.
     */
    fun hasLocalSet(context: Context?): Boolean {
        return getPersistedData(context, "") != ""
    }

    private fun persist(context: Context?, language: String) {
        val preferences: SharedPreferences = DPreferences.getSharedPreferences(context ?: return)
        val editor = preferences.edit()
        editor.putString(SELECTED_LANGUAGE, language)
        // apply writes to disk asynchronously, but the next read in this process already sees the
        // new value.
        editor.apply()
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun updateResources(context: android.content.Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        // Returns a new Context, so callers must use the result rather than the Context they
        // passed in.
        return context.createConfigurationContext(configuration)
    }

    @Suppress("DEPRECATION")
    private fun updateResourcesLegacy(context: android.content.Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        configuration.locale = locale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale)
        }
        // Updates the given Context's resources in place, so the same Context is returned.
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        return context
    }
}
