/*
 * A RadioItem whose row is inflated from the rv_item3 layout; binding and tap handling come from
 * RadioItem.
 */
package `in`.peerreview.fmradio.subview

import android.content.Context
import android.util.AttributeSet
import `in`.peerreview.fmradio.R

class RVItem3(context: Context, attrs: AttributeSet) : RadioItem(context, attrs) {
    override val layoutId: Int
        get() {
            return R.layout.rv_item3
        }
}
