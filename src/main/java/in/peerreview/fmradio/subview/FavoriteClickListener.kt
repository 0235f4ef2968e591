/*
 * Click handler that sends the radio's id to NetworkManager.markFeb and sets the row's favourite
 * button active or inactive from the boolean passed back.
 */
package `in`.peerreview.fmradio.subview

import android.app.Activity
import android.content.Context
import android.view.View
import `in`.belriren.d.DTextView
import `in`.peerreview.fmradio.NetworkManager
import `in`.peerreview.fmradio.R

internal class FavoriteClickListener(
    private val radio: NetworkManager.Radio,
    private val context: Context,
    private val itemView: View
) :
    View.OnClickListener {
    override fun onClick(view: View) {
        // The callback reports the new favourite state, which is shown on the button
        NetworkManager.markFeb(
            radio._id,
            context as Activity
        ) { isFeb ->
            itemView.findViewById<DTextView>(R.id.radio_entry_fav_btn)
                .setIsActive(isFeb)
        }
    }
}
