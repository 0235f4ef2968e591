/*
 * Keeps string values in one private SharedPreferences file named by DCONST.DEFAULT_SF. It offers
 * plain get and set, plus one-shot flags stored as "0" or "1".
 */
package `in`.belriren.d

import android.content.Context
import android.content.SharedPreferences

object DPreferences {
    /**
     * A null context falls back to DApplication.appContext.
     */
    fun getSharedPreferences(context: Context? = null): SharedPreferences {
        if (context != null) {
            return context.getSharedPreferences(DCONST.DEFAULT_SF.name, Context.MODE_PRIVATE);
        }

        return DApplication.appContext.getSharedPreferences(DCONST.DEFAULT_SF.name, Context.MODE_PRIVATE);
    }

    // ret false if not value has been set
    fun checkValueOrSet(context: Context, key: String, value: String): Boolean {
        // A matching stored value returns true without writing; otherwise the value is written, so
        // a repeat call with it returns true.
        if (getSharedPreferences(context).getString(key, null) == value) {
            return true
        }

        getSharedPreferences(context).edit().putString(key, value).apply()
        return false
    }

    fun setString(context: Context, key: String, value: String) {
        getSharedPreferences(context).edit().putString(key, value).apply()
    }

    fun getString(context: Context?, key: String, def: String?): String? {
        return getSharedPreferences(context).getString(key, def)
    }

    /**
     * Uses the key with "-1" appended; returns true on the first call only, after storing "1".
     */
    fun firstTimeEachVersion(context: Context, key: String): Boolean {
        if (getString(context, key + "-1", "0") == "0") {
            // Did not set the value before

            setString(context, key + "-1", "1")
            return true
        }

        return false
    }

    /**
     * Same as above but on the key itself.
     */
    fun firstTimeAllVersion(context: Context, key: String): Boolean {
        if (getString(context, key, "0") == "0") {
            // Did not set the value before

            setString(context, key, "1")
            return true
        }

        return false
    }
}
