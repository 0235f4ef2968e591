/*
 * Shows one registered pane at a time inside a single activity. register hides each pane. navigate
 * and onBackPressed change the stack and then call show, which hides the old pane, reveals the new
 * one, and tells it whether this is its first showing, a back step, and which args it gets.
 * onCommonBack lets the activity react to every back press.
 */
package `in`.belriren.d

import android.content.Intent
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

/**
 * Switches the registered panes of one activity: one pane is visible at a time, and a stack of
 * (pane, args) pairs gives back navigation. Pane names are kept in lower case.
 */
class DSameViewNavigation(val activity: DActivity, private val onCommonBack: (isLast: Boolean) -> Unit) {
    enum class ANIMATION_TYPE { SLIDE_DOWN }

    private class Entry(val pane: DAppPaneView, val animation: ANIMATION_TYPE?, var shown: Boolean = false)

    /**
     * Keyed by lower-cased name.
     */
    private val panes = HashMap<String, Entry>()
    /**
     * The top entry is the pane on screen. Each entry keeps the args it was opened with, so going
     * back reuses them.
     */
    private val stack = ArrayList<Pair<String, Any?>>()
    private var homePane: String? = null
    var currentPane: String? = null
        private set

    fun register(name: String, pane: DAppPaneView, animation: ANIMATION_TYPE? = null, isHome: Boolean = false) {
        // Registering the same name again replaces the entry, and the pane is treated as never
        // shown.
        panes[name.toLowerCase()] = Entry(pane, animation)
        pane.visibility = View.GONE
        if (isHome) homePane = name.toLowerCase()
    }

    /**
     * Shows the pane and pushes it; with clearStack the stack restarts from this pane. An unknown
     * name changes nothing.
     */
    fun navigate(name: String, clearStack: Boolean = false, filterBy: Any? = null) {
        val key = name.toLowerCase()
        if (!panes.containsKey(key)) return
        if (clearStack) stack.clear()
        // No duplicate push for the current pane. For example, [home, music] followed by
        // navigate("Music") stays the same size, and the pane is shown again with the new
        // filterBy.
        if (key != currentPane || clearStack) stack.add(Pair(key, filterBy))
        show(key, filterBy, false)
    }

    fun onBackPressed() {
        // A single entry is the root: the stack is kept, and onCommonBack(true) tells the activity
        // it is at the end.
        if (stack.size > 1) {
            stack.removeAt(stack.size - 1)
            val (key, args) = stack.last()
            show(key, args, true)
            onCommonBack(false)
        } else
            onCommonBack(true)
    }

    /**
     * The "pane" and "target" extras of a deep link or a push notification: shows that pane and
     * hands it the target.
     */
    fun handleIntent(intent: Intent) {
        val pane = intent.getStringExtra("pane") ?: return
        // An unregistered pane ends handling, and the target is not delivered.
        val entry = panes[pane.toLowerCase()] ?: return
        navigate(pane)
        // The target is handed over after the pane is shown.
        intent.getStringExtra("target")?.let { entry.pane.handleIntentTarget(it) }
    }

    private fun show(key: String, args: Any?, onBackPressed: Boolean) {
        val entry = panes[key] ?: return
        if (currentPane != key) {
            // At the first show currentPane is null, the lookup finds nothing, and nothing is
            // hidden.
            panes[currentPane]?.let {
                it.pane.onViewAboutToHide()
                it.pane.visibility = View.GONE
            }
        }
        currentPane = key
        entry.pane.visibility = View.VISIBLE
        if (entry.animation == ANIMATION_TYPE.SLIDE_DOWN && !onBackPressed)
            // Slides from one pane-height above to the pane's own place over 300 ms, only when
            // moving forward.
            entry.pane.startAnimation(TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f).apply { duration = 300 })
        // True only on the first show since register, however many times the pane is shown later.
        val firstTime = !entry.shown
        entry.shown = true
        entry.pane.onViewAboutToShow(firstTime, onBackPressed, args)
    }
}
