/*
 * Checks the first-run prompts in their order (language, FTUX, update note), the upgrade alert
 * from the remote minimum version, and the resume of the last station. Every test starts from
 * AppHost.reset. Tests that change the backend's data or the app's static fields restore them in a
 * finally block, because the backend and those fields outlive the test.
 */
package `in`.peerreview.fmradio

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import `in`.belriren.android.utils.new_.MediaPlayerClient
import `in`.belriren.d.DAppConfig
import `in`.belriren.d.DApplication
import `in`.belriren.d.DCONST
import `in`.belriren.d.DFirstBoot
import `in`.belriren.d.DGK
import `in`.belriren.d.DPlayItem
import `in`.belriren.d.DPreferences
import `in`.belriren.d.PLAYER_TYPE
import `in`.peerreview.fmradio.subview.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The first run (language, FTUX, version update), the remote config's minimum version, and the
 * resumed last station.
 */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @Before
    fun reset() = AppHost.reset()

    /**
     * Waits up to 15 s for the fragment with this tag to have a view, then returns that view, or
     * null if it never appeared.
     */
    private fun dialogView(activity: MainActivity, tag: String): View? {
        AppHost.waitUntil { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.view != null }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.view
    }

    @Test
    fun languageThenFtuxThenVersionUpdateOnce() {
        val activity = AppHost.start().get()
        val rv = dialogView(activity, "LANG_SELECTION")!!.findViewById<RecyclerView>(R.id.app_snippet_rv_rv)
        // Measuring and laying out by hand makes the RecyclerView create its buttons; without
        // this, childCount is 0 and the search for Tamil throws.
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 2000)
        val tamil = (0 until rv.childCount).map { rv.getChildAt(it) as Button }.first { it.text == activity.getString(R.string.tamil) }
        // The request count is taken before the click, so only requests made after it are
        // searched.
        val requests = AppHost.backend.requests.size
        tamil.performClick()
        assertEquals("ta", DPreferences.getString(activity, CONST.PREF_LANGUAGE, null))
        assertTrue(AppHost.waitUntil { AppHost.backend.requests.drop(requests).any { it.contains("hash_tag=in:english,tamil,india") } })

        dialogView(activity, "FTUX")!!.findViewById<View>(R.id.click_on_dismiss).performClick()
        assertFalse(DFirstBoot.isFirstBoot(activity))
        // The update note reuses the "FTUX" tag, so this second lookup finds the note's view in
        // place of the dismissed FTUX.
        val update = dialogView(activity, "FTUX")!!
        update.findViewById<View>(R.id.app_snippet_version_update_next).performClick()
        fun showing() = (activity.supportFragmentManager.findFragmentByTag("FTUX") as? DialogFragment)?.dialog?.isShowing == true
        assertTrue(AppHost.waitUntil { !showing() })
        // Runs the boot decision again; after 500 ms the note must still not be showing, proving
        // it is shown only once.
        activity.decideBootNav()
        AppHost.waitUntil(500) { false }
        assertFalse(showing())
    }

    @Test
    fun aMinimumVersionAboveTheAppAsksToUpgrade() {
        // Sets the backend's minimum-version value to one more than the app's VERSION_CODE, which
        // must make needUpgrade true and raise an alert titled "Upgrade needed".
        val gk = AppHost.backend.data.getAsJsonObject("gk").getAsJsonArray(BuildConfig.APPLICATION_ID)
        val minVersion = gk.map { it.asJsonObject }.first { it["gk_name"].asString == DGK.GK_MIN_VERSION.string }
        minVersion.addProperty("gk_value", (BuildConfig.VERSION_CODE + 1).toString())
        try {
            AppHost.start()
            assertTrue(AppHost.waitUntil { DAppConfig.needUpgrade() })
            assertTrue(AppHost.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "Upgrade needed" })
        } finally {
            // Restores the served value, since the backend's data is shared with every later test.
            minVersion.addProperty("gk_value", BuildConfig.VERSION_CODE.toString())
            // The flag lives as long as the app's process; the next test starts a new one.
            DAppConfig::class.java.getDeclaredField("mShouldNeedUpgrade").apply { isAccessible = true }.set(DAppConfig, false)
        }
    }

    @Test
    fun theLastPlayedStationIsLoadedAgainAfterARestart() {
        AppHost.firstRunDone()
        // The stored id is read under the name of DCONST.LAST_PLAY_ITEM_ID; st06 must then be
        // loaded and playing without any tap.
        DPreferences.setString(DApplication.appContext, DCONST.LAST_PLAY_ITEM_ID.name, "st06")
        AppHost.start()
        assertTrue(AppHost.waitUntil { MediaPlayerClient.unifiedPlayer.mCurrentPlayItem?.id == "st06" })
        assertTrue(AppHost.waitUntil { MediaPlayerClient.unifiedPlayer.isPlaying })
    }

    @Test
    fun aListLoadedBeforeTheServiceConnectsIsSentOnceOnly() {
        AppHost.firstRunDone()
        // A new process: the client has no controller until the browser connects.
        MediaPlayerClient::class.java.getDeclaredField("mMediaControllerCompat").apply { isAccessible = true }.set(MediaPlayerClient, null)
        // This list is queued while the client has no controller; the test checks that it plays
        // after the connection and is not sent a second time.
        MediaPlayerClient.loadList(arrayListOf(DPlayItem("st06", "Delhi FM 96.1", "hindi", "http://stream.example/st06.mp3")), 0, true, PLAYER_TYPE.AUDIO.name)
        val controller = AppHost.start()
        val player = MediaPlayerClient.unifiedPlayer
        assertTrue(AppHost.waitUntil { player.mCurrentPlayItem?.id == "st06" && player.isPlaying })
        Utils.tryLoadListAndPlayId(controller.get(), "st04", false, false)
        assertTrue(AppHost.waitUntil { player.mCurrentPlayItem?.id == "st04" && player.isPlaying })
        // Pausing and resuming runs the connection path again; if the list queued earlier were
        // resent, st06 would replace st04 and the final check would fail.
        controller.pause().resume()
        AppHost.waitUntil(1_000) { false }
        assertEquals("st04", player.mCurrentPlayItem?.id)
    }
}
