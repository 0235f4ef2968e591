/*
 * Abstract base Application: subclasses supply an AppConfig. Its language sets the base context's
 * locale in attachBaseContext, and in onCreate the config is stored in the companion and passed to
 * DAppConfig, alongside creation of a silent, low-importance notification channel.
 */
package `in`.belriren.d

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

abstract class DApplication : Application() {

    companion object {
        lateinit var appContext: Context
        lateinit var sAppConfig : AppConfig
        val CHANNEL_ID = "DAPPLICATION_NOTIFICATION_CHANNEL"
    }

    override fun onCreate() {
        DLog.trace()
        super.onCreate()
        // Companion fields are set only here; reading appContext or sAppConfig before onCreate
        // throws UninitializedPropertyAccessException.
        appContext = this

        sAppConfig = getAppConfig()
        createNotificationChannel()

        DAppConfig.passContext(this, sAppConfig)
        DLog.markEnd()
    }

    override fun onTerminate() {
        DLog.trace()
        super.onTerminate()
    }

    abstract fun getAppConfig():AppConfig

    override fun attachBaseContext(base: Context) {
        DLog.d("==============>    STARTING APP NOW      <======================")
        // Android calls this before onCreate, so getAppConfig runs here too and must not rely on
        // state set in onCreate; it is called a second time there.
        super.attachBaseContext(LocaleHelper.onAttach(base, getAppConfig().defaultLang))
    }

    private fun createNotificationChannel() {
        DLog.trace()

        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Example Service Channel",
                NotificationManager.IMPORTANCE_LOW
            )
            // A null sound and null attributes make the channel silent.
            serviceChannel.setSound(null, null);

            // Register the channel with the system
            val manager = getSystemService(NotificationManager::class.java)
            if (manager != null)
                manager.createNotificationChannel(serviceChannel)
            else
                throw NullPointerException()
        }
    }

    data class AppConfig(val APPLICATION_ID: String,
                         val VERSION_CODE: Int,
                         val VERSION_NAME: String,
                         val DEBUG: Boolean,
                         val defaultLang: String = "en")
}
