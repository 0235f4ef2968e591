/*
 * Reads the telemetry tag and the active and passive drawable ids from styled attributes, and on
 * click reports the tag to DTelemetry when one was set.
 */
package `in`.belriren.d

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet

class DCommonView(context: Context?, attrs: AttributeSet?) {
    var mTelemetry: String?
    var mActive: Boolean = false
    var mActiveDrawable: Int
    var mPassiveDrawable: Int

    init {
        var typedArray: TypedArray? = null
        // With a null context or attrs nothing is read, so the tag stays null and both ids fall
        // back to 0.
        context?.run { attrs?.run { typedArray = context.obtainStyledAttributes(attrs, R.styleable.DCommonView, 0, 0) } }

        mTelemetry = typedArray?.getString(R.styleable.DCommonView_telemetry)
        mActiveDrawable = typedArray?.getResourceId(R.styleable.DCommonView_activeDrawable, 0) ?: 0
        mPassiveDrawable = typedArray?.getResourceId(R.styleable.DCommonView_passiveDrawable, 0) ?: 0

        typedArray?.recycle()
    }

    fun onClick() {
        mTelemetry?.let { DTelemetry.hitTracker(it) }
    }
}
