/*
 * Runs a sticky foreground service whose only work is posting a notification, and it times its
 * lifetime in DTelemetry from onCreate to onDestroy. startService sends the start intent only on
 * Android O and later, and stopService stops the service.
 */
package `in`.belriren.d

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

open class DForegroundService : Service() {
    override fun onCreate() {
        super.onCreate()
        DLog.trace()
        run {
            // The timer is keyed by the runtime class name, so onDestroy ends the same entry, even
            // in subclasses.
            DTelemetry.timeitStart(this::class.java.name)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command calls startForeground, which the platform requires after
        // startForegroundService, and START_STICKY asks the system to recreate the service if it
        // is killed.
        startForeground(10, DNotification.buildNotification(this).build())
        return START_STICKY
    }


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
    override fun onDestroy() {
        DLog.trace()
        run {
            DTelemetry.timeitEnd(this::class.java.name)
        }
        super.onDestroy()
    }

    companion object {
        fun startService(context: Context) {
            val serviceIntent = Intent(context, DForegroundService::class.java)
            serviceIntent.putExtra("inputExtra", "Foreground Service Example in Android")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            }
        }

        fun stopService(context: Context) {
            val serviceIntent = Intent(context, DForegroundService::class.java)
            context.stopService(serviceIntent)
        }
    }
}
