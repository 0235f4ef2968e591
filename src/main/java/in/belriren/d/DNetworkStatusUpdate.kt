/*
 * Recolours and retexts the status view on the UI thread, using success colours when online and
 * error colours when offline.
 */
package `in`.belriren.d

import android.view.View

internal class DNetworkStatusUpdate(private val statusView: DNetworkStatusTextView, private val online: Boolean): () -> Unit {

    override fun invoke() {
        statusView.text = if (online) statusView.resources.getString(R.string.ns_online) else statusView.resources.getString(R.string.ns_offline)
        // Uses the success colour for online and the error colour for offline.
        statusView.setBackgroundColor(statusView.resources.getColor(if (online) R.color.success_color_dark else R.color.error_color_dark))
        // When online, the text and colour are shown for 1000 ms and then hidden. When offline,
        // the view stays visible until an online report arrives.
        if (online) {
            statusView.postDelayed(object: Runnable{
                override fun run() {
                    // Only hides the view. An online report never makes the view visible itself,
                    // so it shows only if an offline report made it visible before.
                    statusView.visibility = View.GONE
                }

            }, 1000)
        } else {
            statusView.visibility = View.VISIBLE
        }
    }

}
