/*
 * Each test resets AppHost, starts MainActivity, drives one feature, then checks the screen and
 * the backend's stored records. Effects on the server are read through backend.station and its
 * counters, so a test sees what the app actually sent. Tests that change station status need no
 * cleanup, because reset restores every status. Other edits to the data, such as counters and
 * ranks, carry over to later tests.
 */
package `in`.peerreview.fmradio

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import `in`.belriren.d.DAppConfig
import `in`.belriren.d.DDeepLink
import `in`.belriren.d.DGK
import `in`.belriren.d.DGenericRecyclerView
import `in`.peerreview.belriren.google.DFireBaseManager
import `in`.peerreview.fmradio.subview.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The jobs of the app, run from MainActivity against the stub backend.
 */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * The same backend object for every test in the JVM.
     */
    private val backend = AppHost.backend

    @Before
    fun reset() {
        AppHost.reset()
    }

    /**
     * Reads an integer field of the backend's record for a station; an unknown id throws at the
     * !!.
     */
    private fun counter(id: String, field: String) = backend.station(id)!![field].asInt

    /**
     * The latest alert's message as a string, or null when no alert has been shown.
     */
    private fun dialogMessage() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    @Test
    fun bootShowsHomeWithTheServedStations() {
        val activity = AppHost.start().get()
        assertEquals("home", activity.navigation?.currentPane)
        // After reset all 28 served stations are active, and the toast reports that same count.
        assertEquals(28, NetworkManager.radioList.size)
        assertEquals("28 stations loaded!", ShadowToast.getTextOfLatestToast())
        assertEquals(4, NetworkManager.mCategoriesMap["livetv"]?.entry?.size)
        assertEquals("Welcome to FM Radio", DAppConfig.getGKString(DGK.GK_ANNOUNCEMENT))
        val announcement = activity.findViewById<TextView>(R.id.app_announcement)
        assertTrue(AppHost.waitUntil { announcement.visibility == android.view.View.VISIBLE && announcement.text == "Welcome to FM Radio" })
    }

    @Test
    fun bootWithNoStationsShowsTheErrorDialogAndCloses() {
        // With every station inactive, boot loads nothing; start returns as soon as the error
        // dialog appears.
        backend.stations.forEach { it.addProperty("status", "inactive") }
        val activity = AppHost.start().get()
        AppHost.waitUntil { dialogMessage() != null }
        assertEquals(activity.getString(R.string.not_able_to_load_any_channel), dialogMessage())
        // The positive button must finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.waitUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun playingAStationReachesNowPlayingAndTheServer() {
        val activity = AppHost.start().get()
        val home = activity.findViewById<android.view.ViewGroup>(R.id.app_pane_home)
        // Builds an EXACTLY spec, so the home pane is measured at 1080 by 1920 and its lists
        // create item views.
        val screen = { size: Int -> android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY) }
        home.measure(screen(1080), screen(1920))
        home.layout(0, 0, 1080, 1920)
        // Collects RVItem2 views depth-first in child order, so first() below is the first item
        // laid out.
        fun items(view: android.view.View): List<`in`.peerreview.fmradio.subview.RVItem2> = when (view) {
            is `in`.peerreview.fmradio.subview.RVItem2 -> listOf(view)
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { items(view.getChildAt(it)) }
            else -> emptyList()
        }
        val tapped = items(home).first()
        // Finds the station by its displayed title; if two stations shared a name, the first in
        // the list would be taken.
        val id = NetworkManager.radioList.list.first { it.name == tapped.findViewById<TextView>(R.id.radio_entry_title).text }._id
        val clicks = counter(id, "count_click")
        val successes = counter(id, "count_success")
        tapped.performClick()
        val text = activity.findViewById<TextView>(R.id.app_home_mini_player_text)
        assertTrue(AppHost.waitUntil { text.text.startsWith(activity.getString(R.string.now_playing)) })
        assertEquals("music", activity.navigation?.currentPane)
        // One tap must add exactly one to both the click and success counters on the server.
        assertTrue(AppHost.waitUntil { counter(id, "count_success") == successes + 1 && counter(id, "count_click") == clicks + 1 })
        assertEquals(id, NetworkManager.recentList.list.first()._id)
    }

    @Test
    fun aStationThatFailsShowsTheErrorAndIsRankedDown() {
        val activity = AppHost.start().get()
        // Marked inactive after boot, so the app still lists st03 but its stream fails; the app
        // must then lower its rank by exactly one.
        backend.station("st03")!!.addProperty("status", "inactive")
        val rank = counter("st03", "rank")
        Utils.tryLoadListAndPlayId(activity, "st03")
        assertTrue(AppHost.waitUntil { counter("st03", "rank") == rank - 1 })
        // Either form of error report is accepted.
        assertTrue(AppHost.waitUntil {
            ShadowToast.showedToast(activity.getString(R.string.not_able_play_music)) ||
                dialogMessage() == activity.getString(R.string.radio_is_offline)
        })
    }

    @Test
    fun favouriteToggleChangesTheFavouritesCategory() {
        val activity = AppHost.start().get()
        // markFeb toggles: the first call adds st07 to favorites and the second removes it,
        // leaving the category empty.
        NetworkManager.markFeb("st07", activity) {}
        assertTrue(AppHost.waitUntil { NetworkManager.mCategoriesMap["favorites"]?.entry?.size == 1 })
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.added_to_fav)))
        NetworkManager.markFeb("st07", activity) {}
        assertTrue(AppHost.waitUntil { NetworkManager.mCategoriesMap["favorites"]?.entry?.isEmpty() == true })
    }

    @Test
    fun searchFiltersByNameIgnoringCase() {
        val activity = AppHost.start().get()
        activity.navigation?.navigate(MainActivity.Page.SEARCH.name)
        // Setting the text filters at once; upper-case "KOLKATA" must still match four stations by
        // name.
        activity.findViewById<EditText>(R.id.app_pane_search_edittext).setText("KOLKATA")
        val rv = activity.findViewById<DGenericRecyclerView>(R.id.app_pane_search_rv)
        assertEquals(4, rv.mItems.size)
        activity.findViewById<EditText>(R.id.app_pane_search_edittext).setText("no such station")
        assertEquals(activity.getString(R.string.no_item_found), rv.findViewById<TextView>(R.id.app_snippet_loading_error_title).text)
    }

    @Test
    fun aTagOpensItsSectionAndAnUnknownIdChangesNothing() {
        val activity = AppHost.start().get()
        // The section for the tag "Tamil" lists four stations, and an unknown target id must leave
        // that list untouched.
        activity.navigation?.navigate(MainActivity.Page.SECTION.name, false, "Tamil")
        val pane = activity.findViewById<android.view.View>(R.id.app_pane_section)
        val rv = pane.findViewById<DGenericRecyclerView>(R.id.app_pane_section_rv)
        assertEquals(4, rv.mItems.size)
        (pane as `in`.peerreview.fmradio.subview.AppPaneSectionView).handleIntentTarget("unknown")
        assertEquals(4, rv.mItems.size)
    }

    @Test
    fun deepLinkOpensThePlayerPaneAndPlays() {
        val activity = AppHost.start().get()
        // The deep link must switch to the music pane and show the backend's name for st09.
        DDeepLink.openDeepLink("fmradio://music?id=st09")
        assertTrue(AppHost.waitUntil { activity.navigation?.currentPane == "music" })
        val title = activity.findViewById<TextView>(R.id.app_pane_video_title)
        assertTrue(AppHost.waitUntil { title.text == backend.station("st09")!!["name"].asString })
    }

    @Test
    fun lastBackOnHomeAsksForARatingThenCloses() {
        val controller = AppHost.start()
        // Back on the home pane shows a rating alert; its negative button must close the app.
        controller.get().onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHost.waitUntil { controller.get().isFinishing }
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun aNewPushTokenIsStoredByTheBackend() {
        AppHost.start()
        DFireBaseManager.sendRegistrationToServer("token-1")
        assertTrue(AppHost.waitUntil { backend.pushTokens.any { it["token"].asString == "token-1" } })
    }

    /**
     * Counts the recorded telemetry events with this name.
     */
    private fun count(event: String) = `in`.belriren.d.DTelemetry.events.count { it.name == event }

    @Test
    fun interstitialComesEveryNthBackAndBannersStopInReleaseTest() {
        val activity = AppHost.start().get()
        // With a frequency of 3, the first two calls request no interstitial and the third
        // requests exactly one.
        DAppConfig.setGkString(activity, DGK.GK_INTERSTITIAL_AD_FRQ, "3")
        val requests = count(`in`.peerreview.belriren.google.TELEMETRY_ISTL_ADS_REQUEST)
        repeat(2) { activity.mayShowAds() }
        assertEquals(requests, count(`in`.peerreview.belriren.google.TELEMETRY_ISTL_ADS_REQUEST))
        activity.mayShowAds()
        assertEquals(requests + 1, count(`in`.peerreview.belriren.google.TELEMETRY_ISTL_ADS_REQUEST))

        // While the release-test flag is "1", opening a section requests no banner; after it is
        // set back to "0", leaving for search and reopening the section requests one.
        DAppConfig.setGkString(activity, DGK.GK_ENABLE_RELEASE_TEST, "1")
        val banners = count("TELEMETRY_ADS_REQUEST")
        activity.navigation?.navigate(MainActivity.Page.SECTION.name, false, "news")
        assertEquals(banners, count("TELEMETRY_ADS_REQUEST"))
        DAppConfig.setGkString(activity, DGK.GK_ENABLE_RELEASE_TEST, "0")
        activity.navigation?.navigate(MainActivity.Page.SEARCH.name)
        activity.navigation?.navigate(MainActivity.Page.SECTION.name, false, "news")
        assertEquals(banners + 1, count("TELEMETRY_ADS_REQUEST"))
    }
}
