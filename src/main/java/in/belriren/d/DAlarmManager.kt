/*
 * Broadcast receiver that keeps one repeating alarm per id, hourly by default. scheduleAlarms
 * registers a PendingIntent aimed back at this receiver, and each firing with the alarm action
 * enqueues ScheduledService work for that id. Any other action that carries an id schedules the
 * alarm instead.
 */
package `in`.belriren.d

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

class DAlarmManager : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        DLog.d("onReceive: action = " + intent.action)
        // A firing alarm only runs the work and does not reschedule, because the repeating alarm
        // stays set.
        if (intent.action == "ACTION.SET.ONEWEEK") {
            val id = intent.getStringExtra("id")
            ScheduledService.enqueueWork(context, id)
        } else {
            if (intent.action != null && intent.getStringExtra("id") != null) {
                val id = intent.getStringExtra("id")
                scheduleAlarms(context, id)
            }
        }
    }

    companion object {
        var callback: ((id: String) -> Unit)? = null

        // Repeating alarm, hourly unless an interval is given
        fun scheduleAlarms(
            context: Context,
            id: String,
            interval: Long? = null
        ) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val alarmIntent =
                Intent(context, DAlarmManager::class.java)
            alarmIntent.action = "ACTION.SET.ONEWEEK"
            alarmIntent.putExtra("id", id)
            // Extras do not distinguish PendingIntents, so the request code comes from the id:
            // each id gets its own PendingIntent and its own alarm.
            val oneweekIntent = PendingIntent.getBroadcast(
                context, id.hashCode(), alarmIntent,
                0
            )
            // The first trigger is now, then roughly every interval; the default DAY_MILLIS / 24
            // is 86,400,000 / 24 = 3,600,000 ms, one hour, computed as a Long.
            alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                , interval ?: DAY_MILLIS / 24.toLong(), oneweekIntent
            )
        }
    }
}
