/*
 * The library's components are used as callers use them, each on a freshly booted app from
 * @Before: the YouTube screen, alarms and the scheduled service, the foreground service,
 * notifications, the countdown timer, FTUX and custom dialogs, list filtering, the shake detector
 * and the media browser. Robolectric's shadows of AlarmManager, NotificationManager, SensorManager
 * and the application are read to see what the component asked of the system. Static switches such
 * as disableNotification are restored before the test ends.
 */
package `in`.peerreview.fmradio

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import `in`.belriren.android.utils.new_.MediaPlayerClient
import `in`.belriren.d.DAlarmManager
import `in`.belriren.d.DCountDownView
import `in`.belriren.d.DDialog
import `in`.belriren.d.DGenericRecyclerView
import `in`.belriren.d.DFTUXView
import `in`.belriren.d.DFirstBoot
import `in`.belriren.d.DForegroundService
import `in`.belriren.d.DNotification
import `in`.belriren.d.DShakeDetector
import `in`.belriren.d.DSweepView
import `in`.belriren.d.ScheduledService
import `in`.peerreview.belriren.google.DYouTubeBaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.time.Duration

/**
 * The library's screens and services as callers use them.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private lateinit var activity: MainActivity

    @Before
    fun boot() {
        AppHost.reset()
        activity = AppHost.start().get()
    }

    /**
     * Reads the notification's title from its extras, or null when it has none.
     */
    private fun title(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun youTubeScreenPlaysItsListWrappingBothWays() {
        // Three items start on B: next goes to C, then wraps to A; previous twice goes from A back
        // to C and then to B.
        val items = arrayListOf("A", "B", "C").map { DYouTubeBaseActivity.PlayItem(it, "Title $it", "Sub $it", "yt$it", "http://img.example/$it.png") }
        DYouTubeBaseActivity.startActivity(activity, ArrayList(items), "B")
        // startActivity only records the intent, so the screen is built from the recorded one.
        val screen = Robolectric.buildActivity(DYouTubeBaseActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        AppHost.waitUntil { screen.youTubePlayer != null }
        val shown = screen.findViewById<TextView>(R.id.youtube_title)
        assertEquals("Title B", shown.text)
        assertTrue(screen.youTubePlayer!!.isPlaying())
        screen.findViewById<View>(R.id.next).performClick()
        assertEquals("Title C", shown.text)
        screen.findViewById<View>(R.id.next).performClick()
        assertEquals("Title A", shown.text)
        screen.findViewById<View>(R.id.previous).performClick()
        screen.findViewById<View>(R.id.previous).performClick()
        assertEquals("Title B", shown.text)
        // The play button toggles, so pressing it while playing pauses.
        screen.findViewById<View>(R.id.play).performClick()
        assertFalse(screen.youTubePlayer!!.isPlaying())
    }

    @Test
    fun alarmsRunTheScheduledServiceWhichCallsBack() {
        DAlarmManager.scheduleAlarms(activity, "job-1")
        // The next alarm must repeat every 3,600,000 ms, one hour.
        val alarm = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()!!
        assertEquals(3_600_000L, alarm.interval)
        // The intent held by the alarm's PendingIntent is delivered to the receiver by hand.
        val fired = shadowOf(alarm.operation).savedIntent
        DAlarmManager().onReceive(activity, fired)
        var called: String? = null
        // The callback is set before the service handles the alarm's intent and must receive the
        // id "job-1".
        DAlarmManager.callback = { called = it }
        val service = Robolectric.buildService(ScheduledService::class.java).create().get()
        // onHandleWork is invoked through reflection because it cannot be called directly from
        // here.
        ScheduledService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
            .invoke(service, Intent(fired))
        assertEquals("job-1", called)
        // Scheduling a second id keeps the first alarm, so both ids are found.
        DAlarmManager.scheduleAlarms(activity, "job-2")
        val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertEquals(setOf("job-1", "job-2"), alarms.map { shadowOf(it.operation).savedIntent.getStringExtra("id") }.toSet())
    }

    @Test
    fun foregroundServiceStartsWithItsNotificationAndStops() {
        DForegroundService.startService(activity)
        // Takes started services one by one until DForegroundService; if none was started, first
        // throws when the sequence ends at null.
        val started = generateSequence { shadowOf(activity.application).nextStartedService }
            .first { it.component?.className == DForegroundService::class.java.name }
        val service = Robolectric.buildService(DForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        DForegroundService.stopService(activity)
        assertEquals(DForegroundService::class.java.name, shadowOf(activity.application).nextStoppedService.component?.className)
    }

    @Test
    fun notificationsShowUnlessDisabledAndTakeACustomView() {
        val manager = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        DNotification.showNotification(activity, title = "Plain", subtitle = "Text")
        assertTrue(manager.allNotifications.any { title(it) == "Plain" })
        // disableNotification is static, so the finally block turns it back off for later tests.
        DNotification.disableNotification = true
        try {
            DNotification.showNotification(activity, title = "Muted")
            assertFalse(manager.allNotifications.any { title(it) == "Muted" })
        } finally {
            DNotification.disableNotification = false
        }
        DNotification.showCustomViewNotification(activity, custom_layout = R.layout.app_navigation_header) {
            it.setTextViewText(R.id.navigation_header_version, "Custom")
        }
        // A custom notification is recognised by its content view's layout id.
        assertTrue(manager.allNotifications.any { it.contentView?.layoutId == R.layout.app_navigation_header })
    }

    @Test
    fun countDownTimerRunsTheChosenTimeAndFinishes() {
        // The timer is on the music pane, opened here for st01.
        activity.navigation?.navigate(MainActivity.Page.MUSIC.name, false, "st01")
        val timer = activity.findViewById<DCountDownView>(R.id.app_pane_music_timer)
        var finished = false
        timer.onTimerFinish = { finished = true }
        timer.performClick()
        // Picks the first choice in the alert; the five-minute, two-second advance below must pass
        // that choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val text = timer.findViewById<TextView>(R.id.app_snippet_countdown_text)
        assertEquals(View.VISIBLE, text.visibility)
        // Advances only the looper's clock, so no real time passes while the timer runs to "Done".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(2))
        assertEquals("Done", text.text)
        assertTrue(finished)
    }

    @Test
    fun ftuxPagesEndWithTheCloseButtonThatCompletesFirstBoot() {
        var completed = false
        DFTUXView.showFTUXAsDialog(activity, activity.getftuxItems()) { completed = true }
        AppHost.waitUntil { (activity.supportFragmentManager.findFragmentByTag("FTUX") as? DialogFragment)?.view != null }
        val view = (activity.supportFragmentManager.findFragmentByTag("FTUX") as DialogFragment).view!!
        val pager = view.findViewById<DSweepView>(R.id.app_snippper_ftux_vp)
        // The three FTUX pages: moving to index 2 makes the last page current, which shows the
        // close button.
        assertEquals(3, pager.adapter!!.count)
        pager.currentItem = 2
        assertTrue(pager.isLast)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.ftux_close).visibility)
        view.findViewById<View>(R.id.ftux_close).performClick()
        assertTrue(completed)
        assertFalse(DFirstBoot.isFirstBoot(activity))
        // Once the pager has no data, it has no current item.
        pager.setData(emptyList())
        assertNull(pager.getCurItem())

        var closed = false
        // Dismissing the dialog must run its close callback, which may arrive after the dismiss,
        // hence the wait.
        DDialog.showCustomDialog(activity, "CLOSING", R.layout.item_lang_tag, { _, _ -> }) { closed = true }
        AppHost.waitUntil { activity.supportFragmentManager.findFragmentByTag("CLOSING") != null }
        (activity.supportFragmentManager.findFragmentByTag("CLOSING") as DialogFragment).dismiss()
        assertTrue(AppHost.waitUntil { closed })
    }

    @Test
    fun aListFilterShowsEveryItemAgainOnceCleared() {
        val list = DGenericRecyclerView(activity)
        list.setup(R.layout.item_lang_tag) { view, _, item -> (view as TextView).text = item as String }
        list.setItems(listOf("Rock FM", "Pop FM", "Radio Rock"))
        val field = EditText(activity)
        // The filter uses a case-sensitive contains: "Rock" shows "Rock FM" and "Radio Rock" (2),
        // and clearing it shows all 3.
        list.setFilter(field) { kw, item -> (item as String).contains(kw) }
        val shown = list.findViewById<RecyclerView>(R.id.app_snippet_rv_rv).adapter!!
        field.setText("Rock")
        assertEquals(2, shown.itemCount)
        field.setText("")
        assertEquals(3, shown.itemCount)
    }

    @Test
    fun aShakeOpensTheReportBugDialog() {
        val sensors = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        // Create and resume let the detector listen to the accelerometer just added.
        DShakeDetector.onComponentCreate(activity)
        DShakeDetector.onComponentResume(activity)
        // Thirty readings alternate between +30 and -30 on every axis, 10 ms apart and timestamped
        // with real time, to count as a shake.
        repeat(30) {
            val x = if (it % 2 == 0) 30f else -30f
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, x, x)).setTimestamp(System.nanoTime()).build())
            Thread.sleep(10)
        }
        AppHost.waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Report a bug", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Pause and destroy stop the detector's listening once the dialog is checked.
        DShakeDetector.onComponentPause(activity)
        DShakeDetector.onComponentDestroy(activity)
    }

    @Test
    fun theMediaBrowserRootHasNoChildren() {
        // The client's browser is read from its private field; its root is "NOT_IMPLEMENTED", and
        // subscribing to that root must load an empty list.
        val browser = MediaPlayerClient::class.java.getDeclaredField("mediaBrowser").apply { isAccessible = true }
            .get(MediaPlayerClient) as MediaBrowserCompat
        assertEquals("NOT_IMPLEMENTED", browser.root)
        var children: List<MediaBrowserCompat.MediaItem>? = null
        browser.subscribe(browser.root, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, items: List<MediaBrowserCompat.MediaItem>) {
                children = items
            }
        })
        assertTrue(AppHost.waitUntil { children != null })
        assertTrue(children!!.isEmpty())
    }
}
