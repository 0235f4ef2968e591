/*
 * Gives every test the same host: one backend and one MediaPlaybackService for the whole JVM, plus
 * a start routine that readies MediaPlayer, Picasso and the media browser's bind before it builds
 * MainActivity. Tests call reset before start so that playback, the lists and the config cache
 * left by an earlier test do not carry over. Tests that skip the prompts call firstRunDone before
 * start. After that, everything is driven through waitUntil, which pumps the main looper while the
 * app's other threads deliver results. The object keeps shared state in backend, service and the
 * previous controller.
 */
package `in`.peerreview.fmradio

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media.MediaBrowserServiceCompat
import `in`.belriren.android.utils.new_.MediaPlaybackService
import `in`.belriren.android.utils.new_.MediaPlayerClient
import `in`.belriren.d.DApplication
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stub.backend.StubBackend
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * Does the host's part that Robolectric does not: the stub backend behind the proxy settings,
 * MediaPlaybackService answering the media browser's bind, and MediaPlayer preparing the stream
 * URLs that the backend serves (a stream it refuses fails, as on a device).
 */
object AppHost {
    /**
     * Started on first use and stopped by a shutdown hook when the JVM exits, so every test class
     * in a run shares this one server and its mutable station data.
     */
    val backend: StubBackend by lazy {
        StubBackend().start().also { Runtime.getRuntime().addShutdownHook(Thread { it.stop() }) }
    }

    /**
     * The controller that the last start returned, kept so the next start can tear its activity
     * down; it is null before the first start.
     */
    private var previous: ActivityController<MainActivity>? = null

    /**
     * A new run of the app: nothing playing, empty in-memory lists, and the backend's stations as
     * its data has them.
     */
    fun reset() {
        // The player is reached through MediaPlayerClient rather than through an activity, so it
        // outlives each test's activity and must be stopped and cleared here.
        MediaPlayerClient.unifiedPlayer.stop()
        MediaPlayerClient.unifiedPlayer.resetState()
        // These lists are reached statically through NetworkManager and persist between tests
        // unless cleared.
        listOf(NetworkManager.radioList, NetworkManager.recentList, NetworkManager.febList).forEach { it.clear() }
        // Clears cached config values, such as the interstitial frequency JobsTest sets, so they
        // do not reach the next test.
        `in`.belriren.d.DAppConfig.mGkCache.clear()
        // Restores every station's status from its id: an id starting with "off" becomes
        // "inactive" and any other becomes "active", so "st03" is active again after JobsTest
        // marks it inactive.
        backend.stations.forEach { it.addProperty("status", if (it["_id"].asString.startsWith("off")) "inactive" else "active") }
    }

    /** The first-run prompts already answered: language, FTUX and this version's update note. */
    fun firstRunDone() {
        // Writes the language "en", the first-boot config flag "1" and the update-note preference
        // "1", so the next start goes past those prompts.
        val context = DApplication.appContext
        `in`.belriren.d.DPreferences.setString(context, CONST.PREF_LANGUAGE, "en")
        `in`.belriren.d.DAppConfig.setGkString(context, `in`.belriren.d.DGK.GK_IS_FIRST_BOOT_DONE, "1")
        `in`.belriren.d.DPreferences.setString(context, "D_VERSION_UPDATE-1", "1")
    }

    /** One service for the JVM, as a device has one for the app's process. */
    val service: MediaPlaybackService by lazy {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1; being lazy, it is
        // built once and its binder is reused by every start.
        Robolectric.buildService(MediaPlaybackService::class.java).create().startCommand(0, 1).get()
    }

    /**
     * Starts MainActivity. The activity of an earlier start is ended first, as leaving the app
     * would end it.
     */
    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        // Ends the earlier activity unless it is already destroyed; any error while tearing it
        // down is ignored, so the new start still proceeds.
        previous?.let {
            try {
                if (!it.get().isDestroyed) it.pause().stop().destroy()
            } catch (e: Throwable) {
            }
        }
        // Reading the property forces the lazy backend to start before the app can make its first
        // request.
        backend
        // For each source, the URL is read from DataSource's private dataSource field and
        // requested; a 200 response gives a one-hour duration (3,600,000 ms) with a 100 ms
        // preparation delay, and any other code gives null, so that stream fails to prepare.
        ShadowMediaPlayer.setMediaInfoProvider { source: DataSource ->
            val url = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
            val connection = URL(url).openConnection() as HttpURLConnection
            if (connection.responseCode == 200) ShadowMediaPlayer.MediaInfo(3_600_000, 100) else null
        }
        val app = DApplication.appContext
        // On a device PicassoProvider hands Picasso the application context.
        try {
            // Picasso throws IllegalStateException once a singleton exists, so only the first
            // start in a JVM installs it and later starts keep that one.
            com.squareup.picasso.Picasso.setSingletonInstance(com.squareup.picasso.Picasso.Builder(app).build())
        } catch (e: IllegalStateException) {
        }
        // Binds to MediaPlaybackService are answered with the shared service's binder for the
        // media browser interface, so the app's MediaBrowserCompat connects in-process.
        shadowOf(app as android.app.Application).setComponentNameAndServiceForBindService(
            ComponentName(app, MediaPlaybackService::class.java),
            service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        // setup runs create, start, postCreate, resume and visible in order.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        previous = controller
        // Returns once the pane is no longer "boot" or any dialog has been shown; a null
        // navigation also ends the wait, since null differs from "boot". The result is ignored, so
        // after 15 s the controller is returned anyway.
        waitUntil { controller.get().navigation?.currentPane != "boot" || org.robolectric.shadows.ShadowDialog.getLatestDialog() != null }
        return controller
    }

    /**
     * Runs the main looper, its clock moving with the real one, until the condition holds (work
     * also arrives from the app and OkHttp threads).
     */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean): Boolean {
        // Each round advances the main looper's clock by 20 ms, checks the condition, then sleeps
        // 20 ms of real time so other threads can post work. It returns true on the first hit and
        // false at timeout. A condition of { false } makes it a fixed wait: waitUntil(3_000) {
        // false } runs about 75 rounds of 40 ms.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }
}
