/*
 * A settings pane whose work is all done at construction. The init block inflates the layout,
 * wires the toolbar's back action to MainActivity navigation, sets the title from resources and
 * calls config(false) on app_pane_settings_d. The show, hide, destroy and intent-target hooks are
 * all empty.
 */
package `in`.peerreview.fmradio.subview

import android.content.Context
import android.util.AttributeSet
import `in`.belriren.d.DAppPaneView
import `in`.peerreview.fmradio.MainActivity
import `in`.peerreview.fmradio.R
import kotlinx.android.synthetic.main.app_pane_settings.view.*

class AppPaneSettingsView(context: Context?, attrs: AttributeSet?) : DAppPaneView(context, attrs) {
    init {
        inflate(this.context, R.layout.app_pane_settings, this)
        app_pane_settings_toolbar.setOnBack {
            (this.context as MainActivity).navigation?.onBackPressed()
        }
        app_pane_settings_toolbar.setTitle(resources.getString(R.string.settings))
        app_pane_settings_d.config(false)

    }

    override fun handleIntentTarget(targetId: String) {

    }


    override fun onDestroy() {

    }

    override fun onViewAboutToShow(firstTime: Boolean, onBackPressed: Boolean, anyArgs: Any?) {
    }

    override fun onViewAboutToHide() {
    }
}
