/*
 * Runs the main screen of an FM radio app on top of DActivity's lifecycle hooks. Before rendering,
 * it starts boot timing, Google helpers, locale selection and an interstitial ad; after rendering,
 * it registers panes with the navigation. At boot start it hooks a local broadcast receiver and
 * the media player client, then runs the network boot, whose success leads to decideBootNav.
 * decideBootNav chains the language, first-use and version-update dialogs, re-entering itself
 * after each, and finally may play a pending list id that the player recorded during onResume.
 * Back presses either count toward an interstitial ad or end in a rating dialog before the app
 * closes.
 */
package `in`.peerreview.fmradio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.MenuItem
import android.widget.TextView

import com.google.android.material.navigation.NavigationView

import `in`.belriren.android.utils.new_.MediaPlaybackService
import `in`.belriren.android.utils.new_.MediaPlayerClient
import `in`.belriren.android.utils.new_.MediaStyleNotification
import `in`.belriren.d.DActivity
import `in`.belriren.d.DAppConfig
import `in`.belriren.d.DDeepLink
import `in`.belriren.d.DDialog
import `in`.belriren.d.DExternalIntent
import `in`.belriren.d.DFTUXView
import `in`.belriren.d.DGK
import `in`.belriren.d.DHasLifeCycle
import `in`.belriren.d.DLanguageSelection
import `in`.belriren.d.DLocalBroadcast
import `in`.belriren.d.DLog
import `in`.belriren.d.DPlayItem
import `in`.belriren.d.DPlayListManager
import `in`.belriren.d.DPreferences
import `in`.belriren.d.DSameViewNavigation
import `in`.belriren.d.DTelemetry
import `in`.belriren.d.DThread
import `in`.belriren.d.DUtils
import `in`.belriren.d.DVersionUpdate
import `in`.peerreview.belriren.google.DFireBaseManager
import `in`.peerreview.belriren.google.DInterstitialAd
import `in`.peerreview.belriren.google.GoogleHelper
import `in`.peerreview.fmradio.subview.AppPaneHomeView
import `in`.peerreview.fmradio.subview.Utils

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.serialization.ImplicitReflectionSerializer

class MainActivity : DActivity() {
    /**
     * Assigned in onBeforeRenderingUI; mayShowAds reads it, so reading it before that hook has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var dInterstitialAd: DInterstitialAd

    /**
     * Enum names are the keys passed to navigation; decideBootNav compares the current pane
     * against the lowercased BOOT name.
     */
    enum class Page{
        BOOT,HOME,SETTINGS,SEARCH,SECTION,WEBVIEW,MUSIC
    }

    override fun onBeforeRenderingUI() {
        DLog.trace()

        // Timer stopped in the success callback of startBoot, so it measures until the network
        // boot finishes.
        DTelemetry.timeitStart("BOOT_TIME")
        GoogleHelper.init(this)
        BuildVariation.chooseRightLocale(this)

        val interstitialId = resources.getString(R.string.ads_back_interstitial_id)
        dInterstitialAd = DInterstitialAd(this,interstitialId){}
    }

    @ImplicitReflectionSerializer
    override fun onAfterRenderingUI() {
        DLog.trace()
        setupUI()
    }

    @ImplicitReflectionSerializer
    override fun onBootStart() {
        DLog.trace()
        // Registered here and unregistered in onDestroy; while registered, a QUIT command finishes
        // this activity.
        DLocalBroadcast.registerLocalReceiver(dLocalrecv)
        MediaStyleNotification.init(this,MainActivity::class.java)
        MediaPlayerClient.onCreate(this)
        startBoot()
    }

    override fun getLifeCycleList(): Collection<DHasLifeCycle> {
        return arrayListOf(NetworkManager,DDeepLink,DFireBaseManager)
    }

    /**
     * Incremented only by mayShowAds and never reset, so the ad frequency counts across the
     * activity's whole life.
     */
    var backCount = 0

    override fun handleIntent(intent: Intent) {

    }

    override val resorceLayout: Int get() = R.layout.activity_main

    /**
     * Reacts only to ERROR. It looks up the current play item's id in radioList: a known radio
     * whose is_live is exactly false gets the offline dialog, while a null id, an unknown radio or
     * any other is_live value falls back to the toast.
     */
    private val playerCallback : (Pair<DPlayListManager.PLAYER_STATE, DPlayItem?>) -> Unit= {
        when (it.first) {
            DPlayListManager.PLAYER_STATE.ERROR -> {
                val radio = NetworkManager.radioList.get(
                    MediaPlayerClient.unifiedPlayer.mCurrentPlayItem?.id
                )
                if (radio != null && radio.is_live == false)
                    DDialog.showDialog(WeakReference(this), null, R.string.radio_is_offline)
                else
                    DDialog.showToast(
                        WeakReference(this),
                        R.string.not_able_play_music
                    )
            }
            else -> {}
        }
    }

    /**
     * Set by the player's reload-needed callback installed in onResume and read at the last step
     * of decideBootNav.
     */
    private var mPendlingLoadId : String?= null
    private val dLocalrecv = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            DLog.trace()
            // Default -1 matches no enum ordinal, since ordinals start at 0, so intents without a
            // CMD extra are ignored.
            when(intent.getIntExtra("CMD",-1)){
                DPlayListManager.CMD.QUIT.ordinal -> {
                    this@MainActivity.finish()
                }
            }
        }
    }

    override fun onDestroy() {
        // The playback service is stopped only when nothing is playing, so audio that is already
        // playing keeps running after the activity is destroyed.
        if (!MediaPlayerClient.unifiedPlayer.isPlaying)
            MediaPlaybackService.stopService(this)
        DLocalBroadcast.unregisterLocalReceiver(dLocalrecv)
        super.onDestroy()
    }

    override fun onPause() {
        // Paired with addUiCallback in onResume, so error dialogs and toasts are never shown while
        // the activity is paused.
        MediaPlayerClient.unifiedPlayer.removeUiCallback(playerCallback)
        MediaPlayerClient.onPause(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        MediaPlayerClient.unifiedPlayer.addUiCallback(playerCallback)
        // Reassigned on every resume, replacing any earlier callback, so the pending id always
        // lands in the current activity.
        MediaPlayerClient.unifiedPlayer.cbReloadListNeeded = {
            DLog.trace(it)
            mPendlingLoadId = it
        }
        MediaPlayerClient.onResume(this)
    }

    override fun onCommonBackPressed(isLast: Boolean) {
        // On the last back step the rating dialog is shown and the app then closes; every other
        // back press counts toward an interstitial ad.
        if (isLast)
            doSafeFinish()
        else
            mayShowAds()
    }

    @ImplicitReflectionSerializer
    private fun setupUI() {
        navigation?.register(Page.BOOT.name,app_pane_boot)
        navigation?.register(Page.HOME.name,app_pane_home as AppPaneHomeView,null,true)
        // Search, settings and section panes open with a slide-down animation; the other panes use
        // the call without an animation argument.
        navigation?.register(Page.SEARCH.name,app_pane_search, DSameViewNavigation.ANIMATION_TYPE.SLIDE_DOWN)
        navigation?.register(Page.SETTINGS.name,app_pane_settings,DSameViewNavigation.ANIMATION_TYPE.SLIDE_DOWN)
        navigation?.register(Page.SECTION.name,app_pane_section,DSameViewNavigation.ANIMATION_TYPE.SLIDE_DOWN)
        navigation?.register(Page.WEBVIEW.name,app_pane_webview)
        navigation?.register(Page.MUSIC.name,app_pane_video)

        setUpNavigationView()
    }

    @ImplicitReflectionSerializer
    private fun startBoot() {
        // The boot pane stays visible until one of the two callbacks below decides what happens
        // next.
        navigation?.navigate(Page.BOOT.name)
        NetworkManager.processBoot(
            {
                DTelemetry.timeitEnd("BOOT_TIME")
                // Success with fewer than 5 channels is treated as failure; for example, 4 loaded
                // channels show the error dialog and then close the app.
                if (NetworkManager.radioList.size < 5){
                    DLog.markPoint()
                    DDialog.showDialog(WeakReference(this),R.string.something_went_wrong,R.string.not_able_to_load_any_channel){
                        closeApp()
                    }
                }else
                    decideBootNav()
            },{
                // Failure callback: an empty list means nothing at all is available, while a
                // non-empty list gets the cached-data message; both messages close the app when
                // dismissed.
                if (NetworkManager.radioList.isEmpty()){
                    DLog.markPoint()
                    DDialog.showDialog(WeakReference(this),R.string.something_went_wrong,R.string.not_able_to_load_any_channel){
                        closeApp()
                    }
                }
                else {
                    DLog.markPoint()
                    DDialog.showDialog(WeakReference(this),R.string.something_went_wrong,R.string.no_internet_with_cache){
                        closeApp()
                    }
                }
            }
        )
    }

    /**
     * Each dialog step returns early and calls this method again from its completion callback, so
     * the steps run in the order language, first-use screen, version update, pending playback.
     */
    fun decideBootNav(){
        // Navigating only from the boot pane keeps re-entry from resetting the user's current
        // pane.
        if (navigation?.currentPane == Page.BOOT.name.toLowerCase())
            navigation?.navigate(Page.HOME.name,true)

        // Prompts only in the main app build and only while no language preference is stored;
        // saving the choice below makes the next pass skip this step.
        if (BuildVariation.isMainApp() && DPreferences.getString(this,"PREF_LANGUAGE",null) == null){
            DThread.runOnUiThread {
                DLanguageSelection.showLanguageSelectionDialog(this,
                    arrayListOf(
                        DLanguageSelection.LANG.BENGALI,
                        DLanguageSelection.LANG.HINDI,
                        DLanguageSelection.LANG.ENGLISH,
                        DLanguageSelection.LANG.TAMIL,
                        DLanguageSelection.LANG.TELUGU,
                        DLanguageSelection.LANG.MALAYALAM,
                        DLanguageSelection.LANG.MARATHI,
                        DLanguageSelection.LANG.PUNJABI
                    )
                ) {
                    // it!! throws if the dialog completes with a null language.
                    DPreferences.setString(this,"PREF_LANGUAGE",it!!.code)
                    // Refetches data for the new language; the result is ignored and boot
                    // continues without waiting for it.
                    NetworkManager.fetchData {} //Ignore
                    decideBootNav()
                }
            }
            return
        }

        if (DFTUXView.shouldShow(this)){
            DThread.runOnUiThread {
                DFTUXView.showFTUXAsDialog(this,getftuxItems()){
                    decideBootNav()
                }
            }
            return
        }

        if (DVersionUpdate.shouldShow(this)){
            DThread.runOnUiThread {
                DVersionUpdate.showVersionUpdateAsDialog(this) {
                    decideBootNav()
                }
            }
            return
        }

        // The pending id is played only when the player is neither playing nor trying to play, so
        // a stream that is already starting is not interrupted.
        if (!MediaPlayerClient.unifiedPlayer.isTryPlaying && !MediaPlayerClient.unifiedPlayer.isPlaying && mPendlingLoadId != null) {
            Utils.tryLoadListAndPlayId(this, mPendlingLoadId!!, false, false)
        }
    }

    fun doSafeFinish() {
        // Both rating outcomes close the app, so the dialog only delays the exit.
        DDialog.showRatingDialog(WeakReference(this),{
            closeApp()
        },{
            closeApp()
        })
    }

    fun stopMusicAndcloseApp() {
        // Pauses first so playback stops; doSafeFinish closes the app without pausing.
        MediaPlayerClient.unifiedPlayer.pause()
        closeApp()
    }

    fun reportBug(){
        DDialog.showReportBugDialog(
            WeakReference(this),
            arrayListOf("FM Channel is not working","Missing FM Channel","UI bugs in the app",
                "Music is not playing in background","App functionality is broken.","I would like to add new FM","I found other issues.")
            )
    }

    fun setUpNavigationView() {
        // Header 0 is the single navigation header; the version text is filled in once at setup.
        val headerView =
            app_pane_navigation.getHeaderView(0)
        val version_desc = headerView.findViewById<TextView>(R.id.navigation_header_version)
        version_desc.text = DUtils.version(this)

        app_pane_navigation.setNavigationItemSelectedListener(object :
            NavigationView.OnNavigationItemSelectedListener {
            // Handled items toggle the drawer and return true; unknown ids return false before the
            // toggle, leaving the drawer as it is.
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.nav_home -> {
                        navigation?.navigate(Page.HOME.name)
                    }
                    R.id.nav_settings -> {
                        navigation?.navigate(Page.SETTINGS.name)
                    }
                    R.id.nav_search -> {
                        navigation?.navigate(Page.SEARCH.name)
                    }
                    R.id.nav_share -> {
                        DExternalIntent.shareApp(this@MainActivity)
                    }
                    R.id.nav_otherapp -> {
                        DExternalIntent.GoToMarket(this@MainActivity)
                    }
                    R.id.nav_favorite -> {
                        // Opens the section pane for the favorites key held by NetworkManager.
                        navigation?.navigate(Page.SECTION.name,false,NetworkManager.mFabChannelKey)
                    }
                    R.id.nav_bugs -> {
                        reportBug()
                    }
                    R.id.nav_tnc -> {
                        // The web view pane takes a pair of page URL and title string.
                        navigation?.navigate(Page.WEBVIEW.name,false,Pair("http://legal.example/apps/legal/radio_disclaimer.html",resources.getString(
                            R.string.disclaimer)))
                    }
                    R.id.nav_faq -> {
                        navigation?.navigate(Page.WEBVIEW.name,false,Pair("http://legal.example/apps/legal/radio_faq.html",resources.getString(
                            R.string.faq)))
                    }
                    R.id.nav_review -> {
                        DDialog.showRatingDialog(WeakReference(this@MainActivity))
                    }
                    R.id.nav_exit -> {
                        doSafeFinish()
                    }
                    R.id.nav_facebook -> {
                        DUtils.openFacebookPage(this@MainActivity,"https://www.facebook.com/example.radio.page")
                    }
                    else -> {
                        return false
                    }
                }
                toggleDrawer()
                return true
            }
        })
    }

    fun toggleDrawer() {
        // Checks and moves only the left-edge drawer.
        if (app_pane_drawer.isDrawerOpen(Gravity.LEFT)) {
            app_pane_drawer.closeDrawer(Gravity.LEFT)
        } else {
            app_pane_drawer.openDrawer(Gravity.LEFT)
        }
    }

    /**
     * The first-use dialog shows these three promo items in the order listed.
     */
    fun getftuxItems() : ArrayList<DFTUXView.Item>{
        val p1Title = resources.getString(R.string.ftux_promo_1)
        val p1Subtitle = resources.getString(R.string.ftux_promo_1_sub)
        val p1Icon = R.drawable.ic_ftux_love

        val p2Title = resources.getString(R.string.ftux_promo_2)
        val p2Subtitle = resources.getString(R.string.ftux_promo_2_sub)
        val p2Icon = R.drawable.ic_ftux_tv

        val p3Title = resources.getString(R.string.ftux_promo_3)
        val p3Subtitle = resources.getString(R.string.ftux_promo_3_sub)
        val p3Icon = R.drawable.ic_ftux_timer

        return arrayListOf(
            DFTUXView.Item(p1Title, p1Subtitle, p1Icon),
            DFTUXView.Item(p2Title, p2Subtitle, p2Icon),
            DFTUXView.Item(p3Title, p3Subtitle, p3Icon))
    }

    /**
     * For example, with a frequency of 20, back presses 20, 40, 60 and so on show the ad, and
     * press 19 does not.
     */
    fun mayShowAds(){
        backCount += 1
        // Show ads if back count is divisible by GK_INTERSTITIAL_AD_FRQ
        if (backCount % DAppConfig.getGKInt(DGK.GK_INTERSTITIAL_AD_FRQ,20) == 0)
            dInterstitialAd.showAds()
    }

}
