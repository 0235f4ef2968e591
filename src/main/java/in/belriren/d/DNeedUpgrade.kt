/*
 * Shows a blocking upgrade prompt. Both buttons call onNext, so the caller's flow continues
 * whether or not the user goes to the store.
 */
package `in`.belriren.d

import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity

/**
 * Asks the user to upgrade when the GK minimum version is above the installed one.
 */
object DNeedUpgrade {
    fun showVersionUpdateAsDialog(activity: FragmentActivity, onNext: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Upgrade needed")
            .setMessage("A newer version of the app is available. " + DAppConfig.mUpgradeInfo)
            .setPositiveButton("Upgrade") { _, _ ->
                DExternalIntent.navigatePlayStore(activity)
                onNext()
            }
            .setNegativeButton("Later") { _, _ -> onNext() }
            .show()
    }
}
