/*
 * A clickable layout that runs a countdown in minutes. With no timer running, a click offers five
 * durations in a radio dialog and starts a CountDownTimer that swaps the icon for mm:ss text each
 * second. With a timer running, a click asks whether to cancel it and restores the icon.
 * countDownTimer doubles as the running flag, and onTimerFinish is called when the countdown ends.
 */
package `in`.belriren.d

import android.app.Activity
import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.text.DecimalFormat

class DCountDownView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    var countDownTimer: CountDownTimer? = null
    var onTimerFinish: (() -> Unit)? = null

    init {
        DLog.trace()
        View.inflate(context, R.layout.app_snippet_countdown, this)

        // Timer state decides what a click does: a null timer means idle, so the duration picker
        // opens.
        setOnClickListener {
            if (countDownTimer == null) {
                // The cast requires the view to live in a DActivity; any other context throws
                // ClassCastException.
                val activityRef = WeakReference(context as DActivity)
                val itemList = listOf<String>("5 Min", "15 Min", "30 min", "1 hrs", "1hrs 30 min")
                DDialog.showRadioItemList(activityRef, itemList, resources.getString(R.string.dialog_timer_select_time), {
                    // Values are minutes; for example, index 2 gives 30, then 1,800,000 ms.
                    val timeInMin: Long? = when (it) {
                        0 -> 5
                        1 -> 15
                        2 -> 30
                        3 -> 60
                        4 -> 90
                        else -> null
                    }
                    timeInMin?.let {
                        startTimer(timeInMin * MINUTE_MILLIS)
                    }
                })
            } else {
                val activityRef = WeakReference(context as DActivity)
                DDialog.showDialogOkCancel(activityRef, resources.getString(R.string.dialog_should_cancel_timer), null, onAccept = {
                    countDownTimer?.cancel()
                    findViewById<ImageView>(R.id.app_snippet_countdown_img).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.app_snippet_countdown_text).visibility = View.GONE
                    countDownTimer = null
                    DDialog.showToast(WeakReference(context as Activity), R.string.toast_timer_canceled)
                })
            }
        }
    }

    fun startTimer(timeInMs: Long) {
        DLog.trace()
        // Swaps the icon for the countdown text; the cancel path in the click listener reverses
        // this.
        findViewById<ImageView>(R.id.app_snippet_countdown_img).visibility = View.GONE
        findViewById<TextView>(R.id.app_snippet_countdown_text).visibility = View.VISIBLE
        // Ticks every second, and integer division drops the partial second: 125,000 ms left gives
        // 125 seconds, shown as 02:05.
        countDownTimer = object : CountDownTimer(timeInMs, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1_000
                findViewById<TextView>(R.id.app_snippet_countdown_text).setText("${DecimalFormat("00").format(seconds / 60)}:${DecimalFormat("00").format(seconds % 60)}")
            }

            // Clearing countDownTimer lets the next click offer a new duration, while the text
            // stays on Done and the icon stays hidden.
            override fun onFinish() {
                findViewById<TextView>(R.id.app_snippet_countdown_text).setText("Done")
                onTimerFinish?.invoke()
                countDownTimer = null
            }

        }.start()
    }

    /**
     * The view leaves its window when its activity is destroyed, and the timer stops with it.
     */
    override fun onDetachedFromWindow() {
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDetachedFromWindow()
    }
}
