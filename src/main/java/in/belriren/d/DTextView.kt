/*
 * Makes a TextView that toggles between an active and a passive start drawable from DCommonView on
 * each click. Telemetry and the toggle always run before any listener the caller sets.
 */
package `in`.belriren.d

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

/**
 * The TextView twin of DImageButton: a click records telemetry and toggles the active state,
 * whose drawable is shown at the start of the text.
 */
class DTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    /**
     * Declared before init, so it already exists when init renders.
     */
    private val mDCommonView = DCommonView(context, attrs)

    init {
        renderDrawable()
        // Installed in init so that clicks toggle even when no listener is set.
        super.setOnClickListener { onClicked(null, it) }
    }

    override fun setOnClickListener(l: OnClickListener?) {
        // Wraps the caller's listener rather than replacing the toggle.
        super.setOnClickListener { onClicked(l, it) }
    }

    private fun onClicked(l: OnClickListener?, v: View) {
        mDCommonView.onClick()
        // The state flips before the caller's listener runs, so the listener sees the new state.
        setIsActive(!mDCommonView.mActive)
        l?.onClick(v)
    }

    fun setIsActive(isActive: Boolean) {
        mDCommonView.mActive = isActive
        renderDrawable()
    }

    private fun renderDrawable() {
        val drawable = if (mDCommonView.mActive) mDCommonView.mActiveDrawable else mDCommonView.mPassiveDrawable
        // A zero resource means none is configured, and the current drawables stay as they are.
        if (drawable != 0) setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0)
    }
}
