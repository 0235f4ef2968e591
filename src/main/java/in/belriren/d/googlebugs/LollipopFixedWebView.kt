/*
 * Swaps the context before the WebView superclass is built. That is why the swap sits in a
 * companion function called inside the constructor call.
 */
package `in`.belriren.d.googlebugs

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

/**
 * WebView on Android 5.x crashes when inflated with an AppCompat context; it gets a plain
 * configuration context there.
 */
class LollipopFixedWebView(context: Context, attrs: AttributeSet?) : WebView(fixedContext(context), attrs) {
    companion object {
        /**
         * SDK 21 and 22 are the Android 5.x releases; all other versions keep the given context.
         */
        private fun fixedContext(context: Context) =
            if (Build.VERSION.SDK_INT in 21..22) context.createConfigurationContext(Configuration()) else context
    }
}
