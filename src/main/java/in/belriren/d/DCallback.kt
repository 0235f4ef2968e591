/*
 * Caches the latest value of type T and fans it out to two callback lists: UI callbacks are posted
 * to the UI thread only while the component is resumed, and app callbacks are always posted
 * through DThread.runOnBackground. Lifecycle hooks toggle UI delivery and clear both lists on
 * destroy, and reNotify replays the cached value.
 */
package `in`.belriren.d

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

typealias DUICallback<T> = (cache: T) -> Unit

abstract class DCallback<T> : DHasLifeCycle {

    private val uiThreadCallbackList = CopyOnWriteArrayList<DUICallback<T>>()
    private val appThreadCallbackList = CopyOnWriteArrayList<DUICallback<T>>()
    private var isUiExist = false
    private var mCache: T? = null

    fun addUiCallback(cb: DUICallback<T>) {
        // A duplicate crashes through DAssert, because the list would otherwise hold the same
        // lambda twice and call it twice per notify.
        DAssert.verifyElseCrash(!uiThreadCallbackList.contains(cb), "Trying to add duplicate callback")
        uiThreadCallbackList.add(cb)
    }

    fun addAppCallback(cb: DUICallback<T>) {
        DAssert.verifyElseCrash(!appThreadCallbackList.contains(cb), "Trying to add duplicate callback")
        appThreadCallbackList.add(cb)
    }

    fun removeUiCallback(cb: DUICallback<T>) {
        // Removing a callback that was never added also crashes.
        DAssert.verifyElseCrash(uiThreadCallbackList.contains(cb), "Trying to remove duplicate callback")
        uiThreadCallbackList.remove(cb)
    }

    fun removeAppCallback(cb: DUICallback<T>) {
        DAssert.verifyElseCrash(appThreadCallbackList.contains(cb), "Trying to remove duplicate callback")
        appThreadCallbackList.remove(cb)
    }

    override fun onComponentCreate(context: Context) {
    }

    override fun onComponentResume(context: Context) {
        isUiExist = true
    }

    override fun onComponentPause(context: Context) {
        isUiExist = false
    }

    override fun onComponentDestroy(context: Context) {
        uiThreadCallbackList.clear()
        appThreadCallbackList.clear()
    }

    fun reNotify() {
        mCache?.let { notify(it) }
    }

    fun notify(data: T) {
        mCache = data

        // The flag is read when notify runs, so a value sent while paused reaches UI callbacks
        // only through a later reNotify.
        if (isUiExist) {
            DThread.runOnUiThread {
                for (function in uiThreadCallbackList)
                    function(data)
            }
        }
        DThread.runOnBackground {
            for (function in appThreadCallbackList)
                function(data)
        }
    }
}
