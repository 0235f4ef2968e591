/*
 * Backs IStorage with Hawk. init must run before any read or write, and keys pass through
 * getStorageKey on both paths so they match.
 */
package `in`.belriren.d

import android.content.Context
import com.orhanobut.hawk.Hawk

/**
 * The IStorage of DStorage, on the Hawk key-value store.
 */
class DHawk : IStorage() {
    override fun init(context: Context) = Hawk.init(context).build()

    override fun destroy() {
        // Wipes the whole Hawk store, not only the keys written through this class.
        Hawk.deleteAll()
    }

    override fun write(key: String, data: Any?) = Hawk.put(getStorageKey(key), data)

    override fun read(key: String): Any? = Hawk.get(getStorageKey(key))
}
