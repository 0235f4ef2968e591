/*
 * Shows the current version code with a button to move on, either as an inflated pane or as a
 * custom dialog. The pane writes a per-version preference flag and then calls onNext. The dialog
 * form dismisses itself and calls onNext from any of its three controls. shouldShow asks
 * DPreferences whether the key D_VERSION_UPDATE is new for this version.
 */
package `in`.belriren.d

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

open class DVersionUpdate(context: Context, attrs: AttributeSet) : DAppPaneView(context, attrs) {

    /**
     * Invoked when the user continues; when it is null, the pane still writes its flag.
     */
    var onNext: (() -> Unit)? = null
    override fun onViewAboutToShow(firstTime: Boolean, onBackPressed: Boolean, anyArgs: Any?) {
    }

    override fun onViewAboutToHide() {
    }

    override fun handleIntentTarget(targetId: String) {
    }

    init {
        View.inflate(context, R.layout.app_snippet_version_update, this)
        val versionCodeText: TextView = findViewById(R.id.app_snippet_version_update_code)
        versionCodeText.text = DUtils.versionCode(context)
        val nextButton: Button = findViewById(R.id.app_snippet_version_update_next)
        nextButton.setOnClickListener {
            // The key embeds versionCode, for example DVERSION_UPDATE_V.12, so each version gets
            // its own flag; it is written before onNext runs.
            DPreferences.getSharedPreferences(context).edit().putBoolean("DVERSION_UPDATE_${DUtils.versionCode(context)}", false).apply()
            onNext?.invoke()
        }
    }

    override fun onDestroy() {
    }

    companion object {
        fun shouldShow(context: Context): Boolean {
            return DPreferences.firstTimeEachVersion(context, "D_VERSION_UPDATE")
        }

        fun showVersionUpdateAsDialog(context: FragmentActivity, onNext: (() -> Unit)? = null) {
            // Passes the tag FTUX and the same layout the pane inflates; the lambda wires up the
            // inflated dialog view.
            DDialog.showCustomDialog(context,
                    "FTUX",
                    R.layout.app_snippet_version_update,
                    { view, dialog ->
                        run {
                            // Clears the window background so that only the layout is drawn, and
                            // drops the title bar.
                            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            dialog.window.requestFeature(Window.FEATURE_NO_TITLE)

                            val versionCodeText: TextView = view.findViewById(R.id.app_snippet_version_update_code)
                            versionCodeText.text = DUtils.versionCode(context)

                            val nextButton: Button = view.findViewById(R.id.app_snippet_version_update_next)
                            // Next, close and the dismiss area all act the same way: they dismiss
                            // the dialog, then invoke onNext if one was given.
                            nextButton.setOnClickListener {
                                dialog.dismiss()
                                onNext?.invoke()
                            }

                            val closeButton : ImageButton = view.findViewById(R.id.close)
                            closeButton.setOnClickListener {
                                dialog.dismiss()
                                onNext?.invoke()
                            }

                            val clickOnDismiss : View = view.findViewById(R.id.click_on_dismiss)
                            clickOnDismiss.setOnClickListener {
                                DLog.trace()
                                dialog.dismiss()
                                onNext?.invoke()
                            }
                        }
                    },
                    true) {
            }
        }
    }

}
