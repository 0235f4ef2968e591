package `in`.belriren.d

import android.content.Context

/**
 * Every storage should
 * 1. be given application context
 * 2. provide a binding key
 */
abstract class IStorage {
    abstract fun init(context: Context)
    abstract fun destroy()
    abstract fun write(key: String, data: Any?): Boolean
    abstract fun read(key: String): Any?

    /**
     * For example, "token" in package "com.example.app" gives "token_com.example.app".
     */
    fun getStorageKey(key: String) : String {
        return key + "_" + DApplication.appContext.packageName
    }
}
