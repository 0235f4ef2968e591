/*
 * Stacks three children in one frame: a coloured placeholder text, the image above it, and a
 * centred spinner on top. setURLImage resets them to the placeholder state and hides the text only
 * when the image loader reports success.
 */
package `in`.belriren.d

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * An image with a text in its place while there is no image (none given, or not loaded), and a
 * progress spinner while the caller waits.
 */
class DExtendedImageView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val imageView = DImageView(context)
    val textView = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.parseColor("#5C6BC0"))
    }
    val progress = ProgressBar(context).apply { visibility = View.GONE }

    init {
        // The order of addView sets the z-order, so once the image has a drawable it covers the
        // text.
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setURLImage(url: String?, text: String?) {
        // The spinner is hidden again on every new image request. showProgress is the only thing
        // that turns it on.
        progress.visibility = View.GONE
        textView.text = text
        textView.visibility = View.VISIBLE
        // The previous image is cleared so that a reused view never shows the old picture over the
        // new text.
        imageView.setImageDrawable(null)
        if (!url.isNullOrEmpty())
            // A null or empty url skips loading and keeps the text. A failed load also leaves the
            // text visible.
            DImageView.setURLImage(imageView, url, onSuccess = { textView.visibility = View.GONE })
    }

    fun showProgress() {
        progress.visibility = View.VISIBLE
    }
}
