/*
 * Click handler that opens a share action whose message names the radio and ends with the app's
 * Play Store link.
 */
package `in`.peerreview.fmradio.subview

import android.app.Activity
import android.view.View
import `in`.belriren.d.DExternalIntent
import `in`.belriren.d.DUtils
import `in`.peerreview.fmradio.NetworkManager

internal class ShareClickListener constructor(private val itemView: View, private val radio: NetworkManager.Radio) :
    View.OnClickListener {
    override fun onClick(view: View) {
        // The row view's context must be an Activity, or this cast throws ClassCastException.
        DExternalIntent.shareApp(
            itemView.context as Activity,
            "I am listening to ${radio.name} using Best Bengali FM Radio App. ${DUtils.getPlayStoreUrl(itemView.context)}"
        )
    }
}
