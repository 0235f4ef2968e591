package `in`.belriren.d

import android.view.View

internal class DNetworkStatusTextView11(private val outer: DNetworkStatusTextView1, private val online: Boolean): () -> Unit {

    override fun invoke() {
        outer.statusView.text = if (online) outer.statusView.resources.getString(R.string.ns_online) else outer.statusView.resources.getString(R.string.ns_offline)
        outer.statusView.setBackgroundColor(outer.statusView.resources.getColor(if (online) R.color.success_color_dark else R.color.error_color_dark))
        // When online, the text and colour are shown for 1000 ms and then hidden. When offline,
        // the view stays visible until an online report arrives.
        if (online) {
            outer.statusView.postDelayed(object: Runnable{
                override fun run() {
                    outer.statusView.visibility = View.GONE
                }

            }, 1000)
        } else {
            outer.statusView.visibility = View.VISIBLE
        }
    }

}
