/*
 * Shows the splash screen as an app pane. The constructor inflates the splash layout and writes
 * the app version from DUtils into its text, and every pane lifecycle hook does nothing.
 */
package `in`.belriren.d

import android.content.Context
import android.util.AttributeSet
import android.view.View

class DSplashView(context: Context?, attrs: AttributeSet?): DAppPaneView(context, attrs) {
    init {
        View.inflate(this.context, R.layout.app_snippet_splash, this)
        this.findViewById<DTextView>(R.id.app_snippet_splash_version).text = DUtils.version(this.context)
    }

    override fun onViewAboutToShow(firstTime: Boolean, onBackPressed: Boolean, anyArgs: Any?) {

    }

    override fun onViewAboutToHide() {

    }

    override fun onDestroy() {

    }

    override fun handleIntentTarget(targetId: String) {

    }
}
