/*
 * Lays out a horizontal title bar with a back button and a title on a fixed dark blue background.
 */
package `in`.belriren.d

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A pane's title bar: a back button and a title.
 */
class DToolbar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val back = ImageButton(context).apply {
        setImageResource(R.drawable.utils_ic_back)
        contentDescription = "Back"
    }
    private val title = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 18f
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.parseColor("#0D47A1"))
        addView(back)
        addView(title)
    }

    /**
     * Each call replaces the previous back listener.
     */
    fun setOnBack(onBack: () -> Unit) = back.setOnClickListener { onBack() }

    fun setTitle(text: String) {
        title.text = text
    }
}
