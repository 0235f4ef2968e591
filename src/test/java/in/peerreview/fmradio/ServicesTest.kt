/*
 * Robolectric tests of the playback service and its notification, the cache that carries lists
 * across restarts, push messages, and the network state. All playback goes through
 * MediaPlayerClient.unifiedPlayer, a singleton shared by every test, while AppHost supplies the
 * running service, the backend and the reset between tests. playing(id) polls until that shared
 * player is both on the given item and playing, which is how each control step is confirmed.
 */
package `in`.peerreview.fmradio

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import `in`.belriren.android.utils.new_.MediaPlayerClient
import `in`.belriren.android.utils.new_.RemoteControlReceiver
import `in`.belriren.d.DApplication
import `in`.belriren.d.DLocalBroadcast
import `in`.belriren.d.DNetwork
import `in`.belriren.d.DNetworkReceiver
import `in`.belriren.d.DPlayListManager
import `in`.peerreview.belriren.google.DFireBaseMessagingService
import `in`.peerreview.fmradio.subview.Utils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Playback controls and the service's notification, the cache across starts, push messages and
 * the network state.
 */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * Read once when the test instance is built; it is the same singleton in every test.
     */
    private val player = MediaPlayerClient.unifiedPlayer

    @Before
    fun reset() {
        AppHost.reset()
    }

    private fun playing(id: String) = AppHost.waitUntil { player.mCurrentPlayItem?.id == id && player.isPlaying }

    @Test
    fun controlsWrapThroughThePlayListAndQuitCloses() {
        val controller = AppHost.start()
        val activity = controller.get()
        // tryLoadListAndPlayId loads the bengali play list and starts its first item.
        val list = NetworkManager.mPlayListMap["bengali"]!!
        Utils.tryLoadListAndPlayId(activity, list[0].id, false, false)
        assertTrue(playing(list[0].id))
        // The service's foreground notification is titled "Playing " followed by the item's title.
        val title = AppHost.service.let { shadowOf(it).lastForegroundNotification }.extras.getString(Notification.EXTRA_TITLE)
        assertEquals("Playing ${list[0].title}", title)
        val focus = shadowOf(AppHost.service.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest
        // Losing audio focus leaves the player paused rather than stopped.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertTrue(AppHost.waitUntil { !player.isPlaying && player.isPaused })

        // Previous from the first item wraps to the last, and a NEXT broadcast from the last wraps
        // back to the first.
        RemoteControlReceiver.handleMediaButtonIntent(activity, Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)))
        assertTrue(playing(list.last().id))
        DLocalBroadcast.sendCMDLocalBroadcast(DPlayListManager.CMD.NEXT.ordinal)
        assertTrue(playing(list[0].id))

        // The notification's "next" action reaches the session through MediaButtonReceiver.
        val next = shadowOf(AppHost.service).lastForegroundNotification.actions[2]
        // The third notification action is next.
        assertEquals(activity.getString(R.string.next), next.title)
        next.actionIntent.send()
        assertTrue(playing(list[1].id))
        // playById jumps within the loaded list without reloading it.
        MediaPlayerClient.playById(list[3].id)
        assertTrue(playing(list[3].id))

        val text = activity.findViewById<TextView>(R.id.app_home_mini_player_text)
        // The mini player button toggles playback, and its text switches between the stop_playing
        // and now_playing prefixes.
        activity.findViewById<View>(R.id.app_home_mini_player_btn).performClick()
        assertTrue(AppHost.waitUntil { text.text.startsWith(activity.getString(R.string.stop_playing)) })
        activity.findViewById<View>(R.id.app_home_mini_player_btn).performClick()
        assertTrue(AppHost.waitUntil { text.text.startsWith(activity.getString(R.string.now_playing)) })

        // QUIT both finishes the activity and stops the service.
        DLocalBroadcast.sendCMDLocalBroadcast(DPlayListManager.CMD.QUIT.ordinal)
        assertTrue(AppHost.waitUntil { activity.isFinishing && shadowOf(AppHost.service).isStoppedBySelf })
    }

    @Test
    fun listsSavedOnPauseAreLoadedFirstOnTheNextStart() {
        val controller = AppHost.start()
        Utils.tryLoadListAndPlayId(controller.get(), "st04", false, false)
        assertTrue(playing("st04"))
        // The fixed waits let background writes finish before the pause flushes the recent and
        // favourite lists to storage.
        NetworkManager.markFeb("st08", controller.get()) {}
        AppHost.waitUntil(1_000) { false }
        controller.pause()
        AppHost.waitUntil(1_000) { false }

        AppHost.reset()
        // Every backend station is marked inactive, so the 28 stations present after the restart
        // can only come from the cache saved at the pause.
        AppHost.backend.stations.forEach { it.addProperty("status", "inactive") }
        val activity = AppHost.start().get()
        assertEquals("home", activity.navigation?.currentPane)
        assertEquals(28, NetworkManager.radioList.size)
        assertEquals("st04", NetworkManager.recentList.list.first()._id)
        assertEquals("st08", NetworkManager.febList.list.first()._id)
    }

    @Test
    fun aPushMessageNotifiesAndItsDataNavigates() {
        AppHost.start()
        val context = DApplication.appContext
        val service = Robolectric.setupService(DFireBaseMessagingService::class.java)
        // The gcm.n keys make this a notification message, while pane and target are data carried
        // into the notification's content intent.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "New station")
            putString("gcm.n.body", "Listen now")
            putString("pane", "section")
            putString("target", "news")
        }))
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "New station" }
        val launch = shadowOf(notification.contentIntent).savedIntent
        assertEquals("news", launch.getStringExtra("target"))

        // Starting with that intent opens the section pane. A new intent with target bengali is
        // applied on the pause and resume that follow, so the section then lists bengali in
        // mCategoriesMap's order.
        val controller = AppHost.start(launch)
        val activity = controller.get()
        assertTrue(AppHost.waitUntil { activity.navigation?.currentPane == "section" })
        controller.newIntent(Intent(launch).putExtra("target", "bengali"))
        controller.pause().resume()
        val shown = activity.findViewById<View>(R.id.app_pane_section).findViewById<`in`.belriren.d.DGenericRecyclerView>(R.id.app_pane_section_rv)
        assertEquals(NetworkManager.mCategoriesMap["bengali"]!!.entry.map { it._id }, shown.mItems.map { (it as NetworkManager.Radio)._id })
    }

    @Test
    fun offlineStateShowsAndCachedRepliesAreReadBack() {
        val controller = AppHost.start()
        val activity = controller.get()
        val url = "http://radio-api.example/api/nodel_radiohunt/find?status=active&_limit=3"
        val replies = ArrayList<JSONObject>()
        val callback = object : DNetwork.Callback {
            override fun onBeforeSend() {}
            override fun onSuccess(obj: JSONObject) { synchronized(replies) { replies.add(obj) } }
            override fun onError(msg: String) {}
            override fun onComplete() {}
        }
        DNetworkReceiver.hasInternet = true
        // The first reply comes from the backend; the pause and resume then flush it into storage.
        DNetwork.get(url, callback, returnCacheIfOffline = true)
        assertTrue(AppHost.waitUntil { replies.size == 1 })
        controller.pause().resume()
        AppHost.waitUntil(1_000) { false }

        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // At most one network callback stays registered, even after a resume.
        assertTrue(shadowOf(cm).networkCallbacks.size <= 1)
        // Clearing the active network and broadcasting CONNECTIVITY_ACTION shows the offline
        // status text.
        shadowOf(cm).setActiveNetworkInfo(null)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val status = activity.findViewById<TextView>(R.id.app_network_status)
        assertTrue(AppHost.waitUntil { status.visibility == View.VISIBLE && status.text == activity.getString(R.string.ns_offline) })

        // With port 1 the request fails, and returnCacheIfOffline hands back the stored reply,
        // identical to the first.
        System.setProperty("http.proxyPort", "1")
        try {
            DNetwork.get(url, callback, returnCacheIfOffline = true)
            assertTrue(AppHost.waitUntil { replies.size == 2 })
            assertEquals(replies[0].toString(), replies[1].toString())
        } finally {
            System.setProperty("http.proxyPort", AppHost.backend.port.toString())
        }
        val listeners = DNetworkReceiver.connectionCallback.size
        controller.pause().stop().destroy()
        // Destroying the activity removes exactly one connection callback.
        assertEquals(listeners - 1, DNetworkReceiver.connectionCallback.size)
    }
}
