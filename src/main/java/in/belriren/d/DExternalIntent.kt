/*
 * Builds and starts intents that open other apps. Every start goes through start, which adds the
 * new-task flag when the caller is not an activity.
 */
package `in`.belriren.d

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Starts the Android intents that leave the app: share, the store and the browser.
 */
object DExternalIntent {
    fun shareApp(activity: Activity, text: String = "Listen to radio with this app: " + DUtils.getPlayStoreUrl(activity)) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        DTelemetry.hitTracker(DCONST.TELEMETRY_DIALOG_SHARE.name)
        activity.startActivity(Intent.createChooser(intent, "Share"))
    }

    /**
     * Drops the last segment of the package name, so "com.example.app" becomes id "com.example".
     */
    fun GoToMarket(activity: Activity) =
        navigateWebBrowser(activity, "https://play.google.com/store/apps/developer?id=" + activity.packageName.substringBeforeLast('.'))

    fun navigatePlayStore(context: Context) {
        try {
            // The market scheme needs a store app. Without one the start throws
            // ActivityNotFoundException, and the web page is opened instead.
            start(context, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
        } catch (e: ActivityNotFoundException) {
            navigateWebBrowser(context, DUtils.getPlayStoreUrl(context))
        }
    }

    /**
     * Unlike navigatePlayStore, this does not catch a missing handler.
     */
    fun navigateWebBrowser(context: Context, url: String) = start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    private fun start(context: Context, intent: Intent) {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, or the
        // system throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
