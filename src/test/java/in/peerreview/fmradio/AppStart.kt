/*
 * Boots the app once, waits three more seconds for late work, then prints the visible pane,
 * station and category counts, the last toast, any showing alert's message and any showing dialog
 * fragments, and saves a PNG of the window. It asserts nothing and exists for its printed report.
 * Native graphics mode makes drawing produce real pixels for the capture.
 */
package `in`.peerreview.fmradio

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start: runs the app under Robolectric against the stub backend until the boot sequence ends,
 * and reports what the screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = AppHost.start().get()
        // A condition that never holds turns this into a fixed three-second wait for late toasts,
        // dialogs and list loads.
        AppHost.waitUntil(3_000) { false }
        val dialog = ShadowDialog.getLatestDialog()
        // Keeps only DialogFragments whose dialog is showing; they are printed by tag, or as
        // "none" if there are none.
        val prompts = activity.supportFragmentManager.fragments.filter { (it as? androidx.fragment.app.DialogFragment)?.dialog?.isShowing == true }
        println("== FM Radio under Robolectric ==")
        println("visible pane: ${activity.navigation?.currentPane}")
        println("stations loaded: ${NetworkManager.radioList.size}")
        println("categories: ${NetworkManager.categoriesList.joinToString { "${it.name}(${it.entry.size})" }}")
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        // Prints a message only for a showing android.app.AlertDialog; any other dialog prints
        // "none".
        println("dialog: ${if (dialog is AlertDialog && dialog.isShowing) org.robolectric.Shadows.shadowOf(dialog).message else "none"}")
        println("prompts: ${prompts.map { it.tag }.ifEmpty { listOf("none") }}")
        // A still capture has no frames for the Home list's entry animation, which starts on the
        // first frame; the capture turns it off.
        try {
            activity.findViewById<View>(R.id.app_pane_home_rv).findViewById<RecyclerView>(R.id.app_snippet_rv_rv).layoutAnimation = null
            val window = activity.window.decorView
            // The bitmap matches the decor view's size; a zero-sized window throws here and is
            // reported through the catch below.
            val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(shot))
            // The path is relative to the working directory.
            File("target/app-start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${File("target/app-start.png").absolutePath}")
        } catch (e: Throwable) {
            // Any failure in the capture is printed instead of failing the run, so the text report
            // above always stands.
            println("screenshot: not available ($e)")
        }
    }
}
