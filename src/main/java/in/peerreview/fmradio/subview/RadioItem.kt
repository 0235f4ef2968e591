/*
 * A list row for one station: the subclass picks the layout, which is inflated on construction,
 * and render fills the row and makes a tap load the list and play that station.
 */
package `in`.peerreview.fmradio.subview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import `in`.peerreview.fmradio.NetworkManager

abstract class RadioItem(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    abstract val layoutId: Int

    init {
        // layoutId is read while this constructor runs, before any subclass field is set; the
        // overrides are getters that return constants, so they already give the right id.
        View.inflate(getContext(), this.layoutId, this)
    }

    fun render(radio: NetworkManager.Radio) {
        Utils.renderItem(context, this, radio)

        setOnClickListener {
            Utils.tryLoadListAndPlayId(context, radio._id)
        }
    }
}
