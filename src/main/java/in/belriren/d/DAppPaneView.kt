/*
 * Abstract ConstraintLayout base for panes; each subclass must implement the show hook (with
 * first-time and back-press flags), the hide, intent-target and teardown hooks.
 */
package `in`.belriren.d

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

abstract class DAppPaneView(context: Context?, attrs: AttributeSet?)
    : ConstraintLayout(context, attrs) {
    abstract fun onViewAboutToShow(firstTime: Boolean, onBackPressed: Boolean, anyArgs: Any?)
    abstract fun onViewAboutToHide()

    abstract fun handleIntentTarget(targetId :String)

    abstract fun onDestroy()

}
