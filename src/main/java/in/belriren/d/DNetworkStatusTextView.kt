package `in`.belriren.d

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView

/**
 * Simplified way to monitor network status
 * and if there is any issue in network then show the error background otherwise the success background.
 * Add it in your root coordinate layout
 * <in.belriren.d.DNetworkStatusTextView
 *                android:id="@+id/statusView"
 *                android:layout_width="match_parent"
 *                android:layout_height="wrap_content"
 *                android:layout_gravity="bottom"
 *                android:gravity="center"
 *                android:padding="16dp"
 *                android:visibility="gone"
 *                android:text="Updating...."/>
 */
class DNetworkStatusTextView @JvmOverloads constructor(context: Context?, attrs: AttributeSet?)
    : TextView(context, attrs) {

    private val listener = DNetworkStatusListener(this)

    /**
     * The view starts hidden and shows only after a connectivity report arrives through the
     * listener added here.
     */
    init {
        DNetworkReceiver.connectionCallback.add(listener)
        // Context is nullable here. Without one, the default network callback is not registered,
        // and updates come only from the activity broadcast receiver.
        context?.let { DNetworkReceiver.init(it) }
        visibility = GONE
        setTextColor(Color.WHITE)
    }

    /**
     * The view leaves its window when its activity is destroyed; its listener goes with it.
     */
    override fun onDetachedFromWindow() {
        DNetworkReceiver.connectionCallback.remove(listener)
        super.onDetachedFromWindow()
    }

}
