/*
 * Builds toasts, alert dialogs and a fragment dialog for an activity held by weak reference. Every
 * alert and toast first moves to the UI thread through DThread. The activity is then checked again
 * through alive, so a call made from any thread after the activity has ended shows nothing.
 * Answers come back only through the button callbacks. Several paths also record a DTelemetry hit,
 * or open mail or the store.
 */
package `in`.belriren.d

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference

/**
 * Toasts and dialogs on an activity that may be gone: a cleared or finishing reference shows
 * nothing. Callbacks run when the user answers.
 */
object DDialog {
    enum class PreBuildDialogType { DEVLOPER_CONNECT }

    /**
     * A finishing or destroyed activity can no longer host a window, and adding a dialog to it
     * would throw. Null here makes every caller do nothing.
     */
    private fun alive(ref: WeakReference<out Activity>): Activity? =
        ref.get()?.takeIf { !it.isFinishing && !it.isDestroyed }

    /**
     * The check runs inside the posted block, so the activity is tested when the toast is about to
     * appear, not when it was requested.
     */
    fun showToast(ref: WeakReference<out Activity>, text: String) = DThread.runOnUiThread {
        alive(ref)?.let { Toast.makeText(it, text, Toast.LENGTH_SHORT).show() }
    }

    fun showToast(ref: WeakReference<out Activity>, textId: Int) = DThread.runOnUiThread {
        alive(ref)?.let { Toast.makeText(it, textId, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Funnels every alert through one place: it runs on the UI thread, and the builder exists only
     * while the activity is alive at that moment.
     */
    private fun builder(ref: WeakReference<out Activity>, show: (AlertDialog.Builder) -> Unit) = DThread.runOnUiThread {
        alive(ref)?.let { show(AlertDialog.Builder(it)) }
    }

    fun showDialog(ref: WeakReference<out Activity>, titleId: Int?, messageId: Int, onOk: (() -> Unit)? = null) =
        builder(ref) {
            titleId?.let { id -> it.setTitle(id) }
            // With an onOk callback the dialog cannot be dismissed by back or an outside tap, so
            // OK is the only exit and onOk always runs. Without one, it can be dismissed.
            it.setMessage(messageId).setCancelable(onOk == null)
                .setPositiveButton(android.R.string.ok) { _, _ -> onOk?.invoke() }.show()
        }

    fun showDialogOkCancel(ref: WeakReference<out Activity>, title: String, message: String? = null, onAccept: () -> Unit) =
        builder(ref) {
            // A null message leaves only the title. Cancel passes no listener, so it just closes
            // the dialog.
            it.setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> onAccept() }
                .setNegativeButton(android.R.string.cancel, null).show()
        }

    fun showPromptDialogOkCancel(ref: WeakReference<out Activity>, titleId: Int, onAccept: (String) -> Unit) =
        builder(ref) {
            // The field is read only when OK is tapped, so onAccept gets whatever text is there at
            // that moment, possibly an empty string.
            val input = EditText(it.context)
            it.setTitle(titleId).setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ -> onAccept(input.text.toString()) }
                .setNegativeButton(android.R.string.cancel, null).show()
        }

    fun showTwoInputDialogOkCancel(ref: WeakReference<out Activity>, title: String, onAccept: (String, String) -> Unit) =
        builder(ref) {
            val key = EditText(it.context).apply { hint = "Key" }
            val value = EditText(it.context).apply { hint = "Value" }
            // Stacks the two fields vertically. Both are read together on OK, so onAccept always
            // receives both strings, either of which may be empty.
            val form = LinearLayout(it.context).apply {
                orientation = LinearLayout.VERTICAL
                addView(key)
                addView(value)
            }
            it.setTitle(title).setView(form)
                .setPositiveButton(android.R.string.ok) { _, _ -> onAccept(key.text.toString(), value.text.toString()) }
                .setNegativeButton(android.R.string.cancel, null).show()
        }

    fun showRadioItemList(ref: WeakReference<out Activity>, items: List<String>, title: String, onSelect: (Int) -> Unit) =
        builder(ref) {
            // The index passed to onSelect is the 0-based position in items. A tap also closes the
            // list.
            it.setTitle(title).setItems(items.toTypedArray()) { _, which -> onSelect(which) }.show()
        }

    /**
     * "Rate now" opens the store; either answer then runs its callback.
     */
    fun showRatingDialog(ref: WeakReference<out Activity>, onYes: (() -> Unit)? = null, onNo: (() -> Unit)? = null) =
        builder(ref) { b ->
            DTelemetry.hitTracker(DCONST.TELEMETRY_DIALOG_RATING.name)
            // The dialog cannot be cancelled, so one of the two answers always ends it.
            b.setTitle(R.string.rate_dialog_title).setMessage(R.string.rate_dialog_msg).setCancelable(false)
                .setPositiveButton(R.string.rate_yes) { _, _ ->
                    alive(ref)?.let { DExternalIntent.navigatePlayStore(it) }
                    // The activity is looked up again on tap because it may have ended while the
                    // dialog was up. onYes still runs even when the store was not opened.
                    onYes?.invoke()
                }
                .setNegativeButton(R.string.rate_no) { _, _ -> onNo?.invoke() }.show()
        }

    /**
     * The chosen issue goes to the developer by mail.
     */
    fun showReportBugDialog(ref: WeakReference<out Activity>, issues: List<String>) =
        showRadioItemList(ref, issues, "Report a bug") { index ->
            DTelemetry.hitTracker(DCONST.TELEMETRY_DIALOG_REPORT.name)
            // For example, picking the issue "No sound" sends the subject "Bug: No sound".
            mailDeveloper(ref, "Bug: " + issues[index])
        }

    fun showPreBuildDialog(type: PreBuildDialogType, ref: WeakReference<out Activity>) = when (type) {
        // The only prebuilt type: a confirm dialog whose OK opens a mail to DEV_MAIL.
        PreBuildDialogType.DEVLOPER_CONNECT -> showDialogOkCancel(ref, "Connect developer", "Write to $DEV_MAIL") {
            mailDeveloper(ref, "Hello developer")
        }
    }

    private fun mailDeveloper(ref: WeakReference<out Activity>, subject: String) {
        // When the activity is gone, nothing is sent and no mail hit is recorded.
        val activity = alive(ref) ?: return
        DTelemetry.hitTracker(DCONST.TELEMETRY_DIALOG_MAIL.name)
        // SENDTO with a mailto address is offered only to mail apps. The body carries the device
        // info from DUtils.
        activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$DEV_MAIL"))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, DUtils.getDeviceInfo(activity).toString()))
    }

    /**
     * Shows layoutId in MyCustomDialogFragment; render binds the view once it is inflated.
     */
    fun showCustomDialog(activity: FragmentActivity, tag: String, layoutId: Int, render: (View, Dialog) -> Unit,
                         isFullScreen: Boolean = false, onClose: (() -> Unit)? = null) {
        // The fragment is added through the activity's fragment manager under tag. render and
        // onClose are handed to the fragment to call.
        MyCustomDialogFragment.STATIC.newInstance(layoutId, render, isFullScreen, isFullScreen, onClose)
            .show(activity.supportFragmentManager, tag)
    }
}
