/*
 * Click handler that starts playback of one radio, looked up by its id.
 */
package `in`.peerreview.fmradio.subview

import android.view.View
import `in`.peerreview.fmradio.NetworkManager

internal class PlayRadioClickListener constructor(
    private val itemView: View,
    private val radio: NetworkManager.Radio
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Uses the row view's context rather than the clicked view's.
        Utils.tryLoadListAndPlayId(itemView.context, radio._id)

    }

}
