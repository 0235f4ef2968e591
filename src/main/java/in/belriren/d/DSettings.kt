/*
 * A settings panel view that inflates its layout and wires each row to an action. The rows show
 * the package name and version, open store, browser or share intents, and show confirm or input
 * dialogs that read or change GK values. One row clears preferences, storage and the cache
 * directory, and on/off switches are bound to GK flags or preference keys whose callbacks update
 * static flags. A long press on the version row reveals the internal section. Many handlers cast
 * the context to Activity or DActivity, so the view must be hosted in such an activity.
 */
package `in`.belriren.d

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.lang.ref.WeakReference
import java.util.Locale

class DSettings(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Set by the host; invoked after a language is chosen and after the cache is cleared, in both
     * cases before the activity recreates. When null, nothing extra runs.
     */
    var reset: (()->Unit)? = null
    init {
        DLog.trace()
        // Inflating into this view must come first, since every findViewById below looks up
        // children that this layout adds.
        inflate(getContext(), R.layout.app_snippet_settings, this)
        // Populate the data for app attribute
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_app_id).setSubtitle(getContext().packageName)
        // The subtitle is the version with a prefix, e.g. a version of "1.2" shows "Release-1.2".
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_app_version).setSubtitle("Release-" + DUtils.version(getContext()))
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_app_version).setOnLongClickListener(object : View.OnLongClickListener{
            override fun onLongClick(v: View?): Boolean {
                // Returning true consumes the long press, so no ordinary click fires after the
                // internal section is revealed.
                findViewById<LinearLayout>(R.id.app_snippet_settings_internal).visibility = View.VISIBLE
                return true
            }
        })

        findViewById<DSettingsItemView>(R.id.app_snippet_settings_lang).setOnClickListener {
            showChangeLanguageDialog(getContext()){
                // The chosen language code passed to the callback is ignored here; only the host
                // reset runs.
                reset?.invoke()
            }
        }
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_rate_this_app).setOnClickListener {
            DExternalIntent.navigatePlayStore(getContext())
        }
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_report_bug).setOnClickListener {
            // The dialog helper receives a weak reference to the activity, and the store is opened
            // only from the dialog's callback.
            DDialog.showDialog(WeakReference(getContext() as Activity), R.string.report_a_bug, R.string.report_a_bug_sub){
                DExternalIntent.navigatePlayStore(getContext())
            }
        }
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_upgrade_app).setOnClickListener {
            DExternalIntent.navigatePlayStore(getContext())
        }
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_clear_cache).setOnClickListener {
            // commit writes synchronously, so the preferences are already empty when recreate runs
            // below.
            DPreferences.getSharedPreferences(getContext()).edit().clear().commit()
            DStorage.clear()
            // This is the nullable constructor parameter, hence the safe calls; a null context
            // skips deleting the cache.
            context?.cacheDir?.deleteRecursively()
            // The reset runs before recreate, so the host can act while the current activity still
            // exists.
            reset?.invoke()
            (getContext() as DActivity).recreate()
        }

        findViewById<DSettingsItemView>(R.id.app_snippet_settings_beta).setOnClickListener {
            DDialog.showDialogOkCancel(WeakReference(getContext() as Activity), "Join Beta", "Once you join the beta program. " +
                    "Please wait 10 min and then " +
                    "You need to uninstall and install the app again."){
                // The testing page address is built by appending this app's package name.
                DExternalIntent.navigateWebBrowser(getContext(), "https://play.google.com/apps/testing/"+getContext().packageName)
            }
        }
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_data_policies).setOnClickListener {
            // The setup lambda gets the inflated dialog view and the dialog itself; the web view's
            // close handler dismisses that dialog.
            DDialog.showCustomDialog(context as DActivity, "DATA_PLICY", R.layout.dialog_webview,
                { view, dialog ->
                    view.findViewById<DWebView>(R.id.dialog_webview_dwebview)
                        .setUrl("http://apps-legal.example/apps/legal/data.html", "Data policies")
                    // Without this handler, closing the web view would leave the dialog on screen.
                    view.findViewById<DWebView>(R.id.dialog_webview_dwebview).onClose = {
                        dialog.dismiss()
                    }
                })
        }
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_tnc).setOnClickListener {
            DDialog.showCustomDialog(context as DActivity, "TNC", R.layout.dialog_webview,
                { view, dialog ->
                    view.findViewById<DWebView>(R.id.dialog_webview_dwebview)
                        .setUrl("http://apps-legal.example/apps/legal/t_c.html", "Terms & Conditions")
                    view.findViewById<DWebView>(R.id.dialog_webview_dwebview).onClose = {
                        dialog.dismiss()
                    }
                })
        }
        /**
         * Diagnostic tools
         */
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_gk_devbuild).setOnClickListener {
            DExternalIntent.navigateWebBrowser(getContext(), "https://github.com/example-dev/staticcdn/tree/master/app")
        }
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_gk_refresh).setOnClickListener {
            DDialog.showDialogOkCancel(WeakReference(getContext() as Activity), "Are you sure to refresh the GK?"){
                // Only runs when the user confirms.
                DAppConfig.clearGk()
            }
        }
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_gk_clear).setOnClickListener {
            DDialog.showDialogOkCancel(WeakReference(getContext() as Activity), "Are you sure to clear the GK with all other SF?"){
                // apply writes asynchronously, unlike the commit used for the cache row.
                DPreferences.getSharedPreferences(getContext()).edit().clear().apply()
                DAppConfig.clearGk()
            }
        }
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_gk_set).setOnClickListener {
            DDialog.showTwoInputDialogOkCancel(WeakReference(getContext() as Activity), "Are you sure to clear the GK?"){
                // The first input is resolved to a GK via DGK.getDGK and the second is stored as
                // its value; any exception is reported to telemetry and not rethrown.
                k,v-> try{
                    DAppConfig.setGkString(getContext(),DGK.getDGK(k),v)
                } catch (ex: Exception){
                    DTelemetry.exception(ex)
                }
            }
        }
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_gk_check).setOnClickListener {
            DDialog.showPromptDialogOkCancel(WeakReference(getContext() as Activity), R.string.gk_name_change){
                try {
                    // An input that names no DGK makes valueOf throw IllegalArgumentException,
                    // which is caught and reported instead of showing a toast.
                    DDialog.showToast(WeakReference(getContext() as Activity), "Gk Value: ${DAppConfig.getGKString(DGK.valueOf(it))}")
                } catch (ex: IllegalArgumentException) {
                    DTelemetry.exception(ex)
                }
            }
        }
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_dev_connect).setOnClickListener {
            // A null context skips the dialog.
            context?.let { DDialog.showPreBuildDialog(DDialog.PreBuildDialogType.DEVLOPER_CONNECT, WeakReference(context as Activity)) }
        }
        // Populate the Share option
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_share).setOnClickListener {
            DExternalIntent.shareApp(context as Activity, "I am listening to radio using Best Bengali FM Radio App. " + DUtils.getPlayStoreUrl(context))
        }
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_gk_ads)
            .bindSwitch(DGK.GK_SHOW_ADS_IN_DEBUG)
        // Bound to a preference key; each change is also pushed into DStorage.disableStorage so it
        // takes effect without a restart.
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_storage)
            .bindSwitch(getContext(), DCONST.PREF_DISABLE_STORAGE.name){value->
                DStorage.disableStorage = value
            }
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_notification)
            .bindSwitch(getContext(), DCONST.PREF_DISABLE_NOTIFICATION.name) { value ->
                DNotification.disableNotification = value
            }
        findViewById<DSettingsItemView>(R.id.app_snippet_settings_disable_image_download)
            .bindSwitch(getContext(), DCONST.PREF_DISABLE_IMAGE_DOWNLOAD.name){
                // it is the new switch state.
                DImageView.disableNetworkLoad = it
            }

        findViewById<DSettingsItemView>(R.id.app_snippet_settings_enable_test)
            .bindSwitch(DGK.GK_ENABLE_RELEASE_TEST)

        findViewById<DSettingsItemView>(R.id.app_snippet_settings_dlog)
            .bindSwitch(DGK.GK_ENABLE_RELEASE_LOG) { value ->
                DLog.e("MODIFIED LOGIN STATE $value")
                // FORCE_SHOW follows the switch state.
                DLog.FORCE_SHOW = value
            }
    }

    fun config(showHeader: Boolean = true, showUserPref: Boolean = true) {
        // GONE removes the header from the layout instead of leaving a blank gap.
        findViewById<TextView>(R.id.app_snippet_settings_header).visibility = if (showHeader) View.VISIBLE else View.GONE
    }

    fun showChangeLanguageDialog(context: Context, cb: (String)->Unit) {
        // linkedMapOf keeps insertion order, so each entry's position in the list matches the
        // index that the when below maps back to a code.
        val languages = linkedMapOf(
            "en" to "English",
            "hi" to  context.resources.getString(R.string.hindi),
            "bn" to context.resources.getString(R.string.bangla),
            "ta" to context.resources.getString(R.string.tamil),
            "te" to context.resources.getString(R.string.telugu),
            "kn" to context.resources.getString(R.string.kannada),
            "ml" to context.resources.getString(R.string.malayalam),
            "mr" to context.resources.getString(R.string.marathi),
        )
        // Gives -1 when the device language is not in the list, e.g. "fr", so no item starts
        // checked; for "bn" it is 2.
        val defaultLanguageIndex = languages.keys.indexOf(Locale.getDefault().language)
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle("Change Language")
        builder.setSingleChoiceItems( languages.values.toTypedArray(), defaultLanguageIndex) { dialog, item ->
            val lan = when (item) {
                0 -> "en"
                1 -> "hi"
                2 -> "bn"
                3 -> "ta"
                4 -> "te"
                5 -> "kn"
                6 -> "ml"
                7 -> "mr"
                else -> "en"
            }
            // The callback runs first, then the dialog closes, and only then is the locale applied
            // and the activity recreated.
            cb(lan)
            dialog.dismiss()
            setLocalAndRestart(lan)
        }
        val alert: AlertDialog = builder.create()
        alert.show()
    }

    /**
     * Applies lan through LocaleHelper, then recreates the hosting activity so its views are
     * rebuilt with the new locale's resources; the context must be an Activity.
     */
    fun setLocalAndRestart(lan: String){
        LocaleHelper.setLocale(context, lan)
        (context as Activity).recreate()
    }
}
