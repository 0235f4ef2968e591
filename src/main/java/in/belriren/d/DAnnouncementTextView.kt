/*
 * Single-line scrolling banner that shows the announcement string from DAppConfig, hides itself
 * when that string is empty, and updates whenever the config refreshes.
 */
package `in`.belriren.d

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

class DAnnouncementTextView(
    context: Context?,
    attrs: AttributeSet?
) : TextView(context, attrs) {
    /**
     * A marquee needs a single line, horizontal scrolling, MARQUEE ellipsize and the selected
     * state; a repeat limit of -1 scrolls forever.
     */
    init {
        setSingleLine(true)
        setHorizontallyScrolling(true)
        setEllipsize(TextUtils.TruncateAt.MARQUEE)
        isSelected = true
        marqueeRepeatLimit = -1
        DAppConfig.onRefreshCb.add {
            updateInfo()
        }
        visibility = View.GONE
        updateInfo()
        DAppConfig.onRefreshCb.add {
            updateInfo()
        }
    }

    fun updateInfo() {
        val text = DAppConfig.getGKString(DGK.GK_ANNOUNCEMENT, "")
        if (text.isNullOrEmpty())
            visibility = View.GONE
        else {
            this.text = text
            this.visibility = View.VISIBLE
        }
        val dl = DAppConfig.getGKString(DGK.GK_ANNOUNCEMENT_DL, "")
        // A click listener is set only when a link exists; clicking opens it through DDeepLink.
        if (!dl.isNullOrEmpty())
            setOnClickListener {
                DDeepLink.openDeepLink(dl)
            }
    }

    fun setTimeOut(ms: Long = 5000L) {
        DThread.runOnUiThreadWithDelay({
            visibility = View.GONE
        }, ms)
    }
}
