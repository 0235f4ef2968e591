/*
 * Robolectric tests that boot MainActivity through AppHost and drive each pane the way a user
 * would: menu items, view ids, navigation calls, and reflection where a gesture can't be
 * simulated. They then check view state, navigation's currentPane, the intents and dialogs the
 * shadows recorded, and the requests and station counters AppHost.backend keeps. Every test starts
 * from AppHost.reset, so the shared player, NetworkManager lists, DAppConfig and DStorage begin
 * clean. Asynchronous results are awaited with AppHost.waitUntil. Network failures are forced by
 * setting the http.proxyPort system property to 1, and the backend's port is always restored in a
 * finally block.
 */
package `in`.peerreview.fmradio

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import `in`.belriren.d.DAppConfig
import `in`.belriren.d.DGK
import `in`.belriren.d.DGenericRecyclerView
import `in`.belriren.d.DSettingsItemView
import `in`.belriren.d.DStorage
import `in`.belriren.d.DUtils
import `in`.peerreview.fmradio.subview.SubViewPlayerVideo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The panes of MainActivity: refresh, player, favourites section, search, sections, drawer,
 * settings and the web pane.
 */
@RunWith(RobolectricTestRunner::class)
class PanesTest {
    /**
     * Kept beside the activity so that a restart can be detected: after a language change or a
     * cache clear, controller.get() returns a different instance than activity.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    /**
     * Order matters: reset clears the shared state, firstRunDone is recorded before start so the
     * activity boots straight into its panes, and only then is the activity taken from the
     * controller.
     */
    @Before
    fun boot() {
        AppHost.reset()
        AppHost.firstRunDone()
        controller = AppHost.start()
        activity = controller.get()
    }

    /**
     * The view type is inferred from the call site; a wrong type fails with a cast error at the
     * caller rather than here.
     */
    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)

    /**
     * performIdentifierAction runs the drawer item's action as a tap would, without opening the
     * drawer, so each test can jump straight to a pane or intent.
     */
    private fun menu(id: Int) = view<NavigationView>(R.id.app_pane_navigation).menu.performIdentifierAction(id, 0)

    @Test
    fun pullToRefreshEndsTheSpinnerOnSuccessAndOnFailure() {
        // The refresh listener is private to SwipeRefreshLayout and a swipe can't be simulated, so
        // reflection reads mListener and the test calls onRefresh directly; setting isRefreshing
        // alone would not start a fetch.
        val swipe = view<SwipeRefreshLayout>(R.id.app_pane_home_swipe_refresh)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener
        // Only the requests made after this count are examined, so earlier boot fetches can't
        // satisfy the find check.
        val requests = AppHost.backend.requests.size
        listener.onRefresh()
        // The spinner is on as soon as onRefresh returns, before any reply arrives.
        assertTrue(swipe.isRefreshing)
        assertTrue(AppHost.waitUntil { !swipe.isRefreshing })
        assertTrue(AppHost.backend.requests.drop(requests).any { it.contains("/find?") })
        // With port 1 the refresh request fails, and the spinner must still stop; the finally
        // block points the property back at the backend so later tests reach it.
        System.setProperty("http.proxyPort", "1")
        try {
            listener.onRefresh()
            assertTrue(AppHost.waitUntil { !swipe.isRefreshing })
        } finally {
            System.setProperty("http.proxyPort", AppHost.backend.port.toString())
        }
    }

    @Test
    fun playerPaneShowsTheStationAndSwitchesLiveTvToVideo() {
        // Baseline for the backend's success counter: one play of tv02 must raise it by exactly
        // one.
        val successes = AppHost.backend.station("tv02")!!["count_success"].asInt
        activity.navigation?.navigate(MainActivity.Page.MUSIC.name, false, "tv02")
        assertTrue(AppHost.waitUntil { view<TextView>(R.id.app_pane_video_title).text == "Live TV 2" })
        val player = `in`.belriren.android.utils.new_.MediaPlayerClient.unifiedPlayer
        // MediaPlayerClient.unifiedPlayer is a shared singleton, so the wait checks both its
        // current item and that it is playing.
        assertTrue(AppHost.waitUntil { player.mCurrentPlayItem?.id == "tv02" && player.isPlaying })
        assertTrue(AppHost.waitUntil { AppHost.backend.station("tv02")!!["count_success"].asInt == successes + 1 })
        val audio = view<View>(R.id.app_pane_video_audio_view)
        val video = view<SubViewPlayerVideo>(R.id.app_pane_video_video_view)
        // The video switch is visible for a live TV station here, and it is GONE for the radio
        // station st10 further down.
        assertEquals(View.VISIBLE, view<Switch>(R.id.app_pane_video_switch_video).visibility)
        // Setting isChecked fires the switch's listener, which shows the video view and hides the
        // audio view.
        view<Switch>(R.id.app_pane_video_switch_video).isChecked = true
        assertEquals(View.VISIBLE, video.visibility)
        assertEquals(View.GONE, audio.visibility)
        // The video path is only checked with GK_ENABLE_VIDEO reading true.
        assertTrue(DAppConfig.getGkBoolean(DGK.GK_ENABLE_VIDEO))
        // The fullscreen button toggles: the first click hides the tool bar and the second brings
        // it back.
        video.findViewById<View>(R.id.video_fullscreen_btn).performClick()
        assertEquals(View.GONE, view<LinearLayout>(R.id.app_pane_video_tool_bar).visibility)
        video.findViewById<View>(R.id.video_fullscreen_btn).performClick()
        assertEquals(View.VISIBLE, view<LinearLayout>(R.id.app_pane_video_tool_bar).visibility)
        // The next item must be a different tv station, so the list loaded for tv02 holds only
        // stations whose ids start with tv.
        `in`.belriren.android.utils.new_.MediaPlayerClient.playNext()
        assertTrue(AppHost.waitUntil { player.mCurrentPlayItem?.id?.startsWith("tv") == true && player.mCurrentPlayItem?.id != "tv02" && player.isPlaying })
        // Switched back off so that the radio station opened next uses the audio view.
        view<Switch>(R.id.app_pane_video_switch_video).isChecked = false
        activity.navigation?.navigate(MainActivity.Page.MUSIC.name, false, "st10")
        assertTrue(AppHost.waitUntil { view<TextView>(R.id.app_pane_video_title).text == "City FM 100.1" })
        assertEquals(View.GONE, view<Switch>(R.id.app_pane_video_switch_video).visibility)
        // The similar-stations list fills asynchronously; the backend's fixtures give st10 three
        // similar entries.
        val similar = audio.findViewById<DGenericRecyclerView>(R.id.radio_entry_similar)
        assertTrue(AppHost.waitUntil { similar.mItems.size == 3 })
        // Marking a favourite updates NetworkManager.febList off the main thread, hence the wait.
        audio.findViewById<View>(R.id.radio_entry_fav_btn).performClick()
        assertTrue(AppHost.waitUntil { NetworkManager.febList["st10"] != null })
        // nextStartedActivity pops the oldest recorded intent, so this reads the share chooser
        // just started.
        audio.findViewById<View>(R.id.radio_entry_share_btn).performClick()
        assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun drawerFavouritesOpensItsSectionWithTheHelpTextWhenEmpty() {
        // With no favourites, the section's list shows the loading-error snippet, and its subtitle
        // carries the help text.
        menu(R.id.nav_favorite)
        assertEquals("section", activity.navigation?.currentPane)
        val rv = view<View>(R.id.app_pane_section).findViewById<DGenericRecyclerView>(R.id.app_pane_section_rv)
        assertEquals(activity.getString(R.string.no_feb_item_help), rv.findViewById<TextView>(R.id.app_snippet_loading_error_subtitle).text)
    }

    @Test
    fun sectionTitleNamesTheTagAndItsCount() {
        // The backend's fixtures tag four stations with news, so the toolbar title must read "news
        // (4)": the tag, then the count in parentheses.
        activity.navigation?.navigate(MainActivity.Page.SECTION.name, false, "news")
        val pane = view<View>(R.id.app_pane_section)
        assertTrue(AppHost.waitUntil { pane.findViewById<DGenericRecyclerView>(R.id.app_pane_section_rv).mItems.size == 4 })
        val toolbar = pane.findViewById<`in`.belriren.d.DToolbar>(R.id.app_pane_section_toolbar)
        // The title TextView has no id, so the toolbar's direct children are scanned for it.
        assertTrue((0 until toolbar.childCount).any { (toolbar.getChildAt(it) as? TextView)?.text == "news (4)" })
    }

    @Test
    fun searchClearResetsTheHintAndBackReturnsHome() {
        menu(R.id.nav_search)
        view<EditText>(R.id.app_pane_search_edittext).setText("fm")
        // Clearing the search replaces the results with the prompt title, whatever text was typed.
        view<View>(R.id.app_pane_search_clear).performClick()
        val rv = view<DGenericRecyclerView>(R.id.app_pane_search_rv)
        assertEquals(activity.getString(R.string.type_to_serach), rv.findViewById<TextView>(R.id.app_snippet_loading_error_title).text)
        // The search pane's back button pops to home rather than to the drawer.
        view<View>(R.id.app_pane_search_back).performClick()
        assertEquals("home", activity.navigation?.currentPane)
    }

    @Test
    fun drawerHeaderShowsTheVersionAndFaqOpensTheWebPane() {
        // The version TextView is in the first and only header view of the drawer.
        val header = view<NavigationView>(R.id.app_pane_navigation).getHeaderView(0)
        assertEquals(DUtils.version(activity), header.findViewById<TextView>(R.id.navigation_header_version).text)
        menu(R.id.nav_faq)
        assertEquals("webview", activity.navigation?.currentPane)
        val web = view<View>(R.id.app_pane_webview)
        assertEquals(activity.getString(R.string.faq), web.findViewById<TextView>(R.id.app_snippet_webview_title).text)
        // ShadowWebView records the last URL requested without loading it, so the FAQ page is
        // checked by address alone.
        assertEquals("http://legal.example/apps/legal/radio_faq.html",
            shadowOf(web.findViewById<WebView>(R.id.app_snippet_webview_webview)).lastLoadedUrl)
        // The web pane's own back button returns to home.
        web.findViewById<View>(R.id.app_snippet_webview_back).performClick()
        assertEquals("home", activity.navigation?.currentPane)
    }

    @Test
    fun settingsShowTheVersionRevealTheInternalSectionAndKeepSwitches() {
        menu(R.id.nav_settings)
        assertEquals("settings", activity.navigation?.currentPane)
        val version = view<DSettingsItemView>(R.id.app_snippet_settings_app_version)
        // The version row's subtitle is "Release-" followed by DUtils.version.
        assertEquals("Release-" + DUtils.version(activity), version.findViewById<TextView>(R.id.app_snippet_settings_item_subtitle).text)
        // A long press on the version row reveals the hidden internal settings section.
        version.performLongClick()
        assertEquals(View.VISIBLE, view<View>(R.id.app_snippet_settings_internal).visibility)
        val storage = view<DSettingsItemView>(R.id.app_snippet_settings_storage).findViewById<Switch>(R.id.app_snippet_settings_item_switch)
        // The switch is marked pressed before its checked state changes, as a user's tap would
        // leave it; each toggle then sets or clears DStorage.disableStorage.
        storage.isPressed = true
        storage.isChecked = true
        assertTrue(DStorage.disableStorage)
        storage.isChecked = false
        assertFalse(DStorage.disableStorage)
    }

    @Test
    fun settingsLanguageRestartsTheAppInTheChosenLocale() {
        menu(R.id.nav_settings)
        view<DSettingsItemView>(R.id.app_snippet_settings_lang).findViewById<View>(R.id.app_snippet_settings_item_btn).performClick()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        try {
            // Position 3 in the language list is the entry whose choice sets the default locale to
            // ta.
            dialog.listView.performItemClick(null, 3, 3)
            assertEquals("ta", java.util.Locale.getDefault().language)
            // The language change recreates the activity, so the controller must hand back a new
            // instance carrying the ta configuration.
            assertTrue(AppHost.waitUntil { controller.get() !== activity })
            assertEquals("ta", controller.get().resources.configuration.locales[0].language)
        } finally {
            // Resets the locale so that later tests don't run under ta, even if an assertion above
            // failed.
            `in`.belriren.d.LocaleHelper.setLocale(activity, "en")
        }
    }

    @Test
    fun settingsTermsOpenInADialogThatItsBackCloses() {
        menu(R.id.nav_settings)
        view<DSettingsItemView>(R.id.app_snippet_settings_tnc).findViewById<View>(R.id.app_snippet_settings_item_btn).performClick()
        // The DialogFragment tagged TNC gets a view only after the fragment manager runs its
        // transaction, so the lookup is polled.
        AppHost.waitUntil { (activity.supportFragmentManager.findFragmentByTag("TNC") as? androidx.fragment.app.DialogFragment)?.view != null }
        val fragment = activity.supportFragmentManager.findFragmentByTag("TNC") as androidx.fragment.app.DialogFragment
        val web = fragment.view!!
        assertEquals("Terms & Conditions", web.findViewById<TextView>(R.id.app_snippet_webview_title).text)
        assertEquals("http://apps-legal.example/apps/legal/t_c.html",
            shadowOf(web.findViewById<WebView>(R.id.app_snippet_webview_webview)).lastLoadedUrl)
        web.findViewById<View>(R.id.app_snippet_webview_back).performClick()
        // The back button inside the dialog dismisses it instead of navigating the activity.
        assertTrue(AppHost.waitUntil { fragment.dialog?.isShowing != true })
    }

    @Test
    fun internalSettingSetsAGkThatTheAppUses() {
        menu(R.id.nav_settings)
        view<DSettingsItemView>(R.id.app_snippet_settings_gk_set).findViewById<View>(R.id.app_snippet_settings_item_btn).performClick()
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        // The GK dialog's content is a LinearLayout holding two EditTexts: the GK key first, then
        // its value.
        val fields = shadowOf(dialog).view as LinearLayout
        (fields.getChildAt(0) as EditText).setText(DGK.GK_INTERSTITIAL_AD_FRQ.string)
        (fields.getChildAt(1) as EditText).setText("3")
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // After the positive button is pressed, reading the GK returns 3 instead of the default
        // 20.
        assertTrue(AppHost.waitUntil { DAppConfig.getGKInt(DGK.GK_INTERSTITIAL_AD_FRQ, 20) == 3 })
    }

    @Test
    fun drawerSharesTheAppAndOpensTheStoreAndTheFacebookPage() {
        // Each drawer item starts one activity, and nextStartedActivity pops them in order: a
        // share chooser, then two view intents with web addresses.
        menu(R.id.nav_share)
        assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        menu(R.id.nav_otherapp)
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://play.google.com/store/apps/developer"))
        menu(R.id.nav_facebook)
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.contains("facebook.com"))
    }

    @Test
    fun drawerReportsABugByMailAndReviewAndExitAskForARating() {
        menu(R.id.nav_bugs)
        val bugs = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        // Item 1 of the bug dialog sends a mailto intent to DEV_MAIL with the "Missing FM Channel"
        // subject.
        shadowOf(bugs).clickOnItem(1)
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals("mailto:" + `in`.belriren.d.DEV_MAIL, mail.dataString)
        assertEquals("Bug: Missing FM Channel", mail.getStringExtra(android.content.Intent.EXTRA_SUBJECT))
        menu(R.id.nav_review)
        assertEquals(activity.getString(R.string.rate_dialog_title), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).title)
        // The terms item reuses the web pane and titles it with the disclaimer string.
        menu(R.id.nav_tnc)
        assertEquals(activity.getString(R.string.disclaimer),
            view<View>(R.id.app_pane_webview).findViewById<TextView>(R.id.app_snippet_webview_title).text)
        menu(R.id.nav_exit)
        // Confirming exit both finishes the activity and opens the store page, which is checked
        // once the activity is finishing.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppHost.waitUntil { activity.isFinishing })
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("market://details?id="))
    }

    @Test
    fun settingsRateCheckGkImageSwitchAndClearCache() {
        menu(R.id.nav_settings)
        // Local helper for the action button inside a settings row.
        fun button(id: Int) = view<DSettingsItemView>(id).findViewById<View>(R.id.app_snippet_settings_item_btn)
        button(R.id.app_snippet_settings_rate_this_app).performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("market://details?id="))

        // The GK is set first so that the check dialog has a value to read back and show as a
        // toast.
        DAppConfig.setGkString(activity, DGK.GK_ANNOUNCEMENT, "hello")
        button(R.id.app_snippet_settings_gk_check).performClick()
        val prompt = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(prompt).view as EditText).setText(DGK.GK_ANNOUNCEMENT.name)
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppHost.waitUntil { org.robolectric.shadows.ShadowToast.showedToast("Gk Value: hello") })

        val images = view<DSettingsItemView>(R.id.app_snippet_settings_disable_image_download).findViewById<Switch>(R.id.app_snippet_settings_item_switch)
        // As with the storage switch, the switch is pressed before toggling; it is turned back off
        // so that image loading is not left disabled.
        images.isPressed = true
        images.isChecked = true
        assertTrue(`in`.belriren.d.DImageView.disableNetworkLoad)
        images.isChecked = false

        // The value is written to DStorage's buffer, which is flushed only at the next pause, so
        // it shows whether the cache clear discards pending writes.
        `in`.belriren.d.DStorage.write("PANES_BUFFERED", "kept until the next pause")
        button(R.id.app_snippet_settings_clear_cache).performClick()
        // Clearing the cache removes the saved language preference and then restarts the activity.
        assertEquals(null, `in`.belriren.d.DPreferences.getString(activity, CONST.PREF_LANGUAGE, null))
        assertTrue(AppHost.waitUntil { controller.get() !== activity })
        // A condition that is never true makes this a fixed 500 ms wait for background storage
        // work to settle after the restart.
        AppHost.waitUntil(500) { false }
        assertEquals(null, `in`.belriren.d.DStorage.read("PANES_BUFFERED"))
    }
}
