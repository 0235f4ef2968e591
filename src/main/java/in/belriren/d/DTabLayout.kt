/*
 * A TabLayout whose three constructors all call init, whose body is empty, so it behaves as a
 * plain TabLayout.
 */
package `in`.belriren.d

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.tabs.TabLayout

class DTabLayout: TabLayout {
    constructor(context: Context) : super(context) { init(context) }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) { init(context) }

    private fun init(context: Context) {
    }
}
