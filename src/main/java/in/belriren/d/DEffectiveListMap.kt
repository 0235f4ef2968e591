/*
 * Keeps an id-unique, ordered list of IdEntry items that may be size-capped and can be saved to
 * and loaded from DStorage. Changes made through insertAtFront, remove, insertAll with notify, and
 * load tell the onListModified listeners on the UI thread; update and clear tell no one.
 */
package `in`.belriren.d

import java.util.concurrent.CopyOnWriteArrayList

/**
 * An ordered list indexed by _id. With a capacity, the list keeps only that many entries, the
 * newest at the front. onListModified callbacks run on the UI thread after each change.
 */
class DEffectiveListMap<T : IdEntry>(private val capacity: Int = -1) {
    /**
     * Renamed for the JVM so that the property getter does not clash with the getList() function.
     */
    @get:JvmName("list")
    val list: MutableList<T> = CopyOnWriteArrayList()
    val onListModified = ArrayList<() -> Unit>()

    fun getList(): MutableList<T> = list

    val size: Int
        get() = list.size

    fun size() = list.size

    fun isEmpty() = list.isEmpty()

    /**
     * A linear scan that returns the first match. A null id finds an entry whose _id is null.
     */
    operator fun get(id: String?): T? = list.firstOrNull { it._id == id }

    fun getRefObj(id: String?): T? = get(id)

    /**
     * Puts the item first, moving an entry with the same id; false when it already was first.
     */
    fun insertAtFront(item: T): Boolean {
        val index = list.indexOfFirst { it._id == item._id }
        // Identity, not just id: a different object with the same id at index 0 is still replaced.
        if (index == 0 && list[0] === item) return false
        if (index >= 0) list.removeAt(index)
        list.add(0, item)
        // Trims from the back. For example, with capacity 3, [a,b,c] plus d gives [d,a,b,c], which
        // is trimmed to [d,a,b].
        while (capacity > 0 && list.size > capacity) list.removeAt(list.size - 1)
        notifyModified()
        return true
    }

    /**
     * Replaces the entry that has the item's id, in place; an unknown id changes nothing.
     */
    fun update(item: T) {
        val index = list.indexOfFirst { it._id == item._id }
        // This runs no onListModified callback.
        if (index >= 0) list[index] = item
    }

    fun remove(item: T): Boolean {
        // Removes every entry that shares the id, not just the first one.
        val removed = list.removeAll { it._id == item._id }
        if (removed) notifyModified()
        return removed
    }

    fun clear() = list.clear()

    fun insertAll(items: List<T>, notify: Boolean) {
        // Appends at the end without checking ids. With capacity 5 and 3 entries, a 4-item batch
        // adds only its first 2.
        list.addAll(if (capacity > 0) items.take((capacity - list.size).coerceAtLeast(0)) else items)
        if (notify) notifyModified()
    }

    /**
     * Stores a snapshot copy in an ArrayList.
     */
    fun save(key: String) = DStorage.write(key, ArrayList(list))

    @Suppress("UNCHECKED_CAST")
    fun load(key: String) {
        // Anything that is not a List leaves the current entries untouched. Element types are not
        // checked.
        val stored = DStorage.read(key) as? List<T> ?: return
        list.clear()
        insertAll(stored, true)
    }

    /**
     * The listener list is copied first, so a callback may add or remove listeners while they run.
     */
    private fun notifyModified() = DThread.runOnUiThread { onListModified.toList().forEach { it() } }
}
