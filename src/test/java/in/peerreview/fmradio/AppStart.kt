package `in`.peerreview.fmradio

import android.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the app under Robolectric against the stub backend until the boot sequence ends,
 * and reports what the screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = AppHost.start().get()
        AppHost.waitUntil(3_000) { false }
        val dialog = ShadowDialog.getLatestDialog()
        val prompts = activity.supportFragmentManager.fragments.filter { (it as? androidx.fragment.app.DialogFragment)?.dialog?.isShowing == true }
        println("== FM Radio under Robolectric ==")
        println("visible pane: ${activity.navigation?.currentPane}")
        println("stations loaded: ${NetworkManager.radioList.size}")
        println("categories: ${NetworkManager.categoriesList.joinToString { "${it.name}(${it.entry.size})" }}")
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        println("dialog: ${if (dialog is AlertDialog && dialog.isShowing) org.robolectric.Shadows.shadowOf(dialog).message else "none"}")
        println("prompts: ${prompts.map { it.tag }.ifEmpty { listOf("none") }}")
    }
}
