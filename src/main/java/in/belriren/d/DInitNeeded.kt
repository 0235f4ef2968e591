/*
 * Gives subclasses a weak handle on a context, so a helper never keeps its activity alive.
 * Overrides should call super so the reference is set and cleared.
 */
package `in`.belriren.d

import android.content.Context
import java.lang.ref.WeakReference

/**
 * A helper that holds the activity it serves between init and onDestroy.
 */
abstract class DInitNeeded {
    var contextRef: WeakReference<Context>? = null

    open fun init(context: Context) {
        contextRef = WeakReference(context)
    }

    open fun onDestroy() {
        contextRef = null
    }
}
