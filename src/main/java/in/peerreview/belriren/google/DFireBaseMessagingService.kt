/*
 * Handles incoming push messages and token refreshes. Each message that has a notification title
 * is shown as a notification whose intent launches this app, with the message's data pairs as
 * extras. The message is then forwarded to DFireBaseManager as a Payload. New tokens go to the
 * same backend registration that runs at startup.
 */
package `in`.peerreview.belriren.google

import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import `in`.belriren.d.DApplication
import `in`.belriren.d.DLog
import `in`.belriren.d.DNotification

class DFireBaseMessagingService : FirebaseMessagingService() {


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        DLog.trace(remoteMessage.toString())
        // Messages with no notification or an empty title are dropped before any notification is
        // shown or any notify call is made.
        if (remoteMessage.notification?.title.isNullOrEmpty()) {
            return
        }
        val title = remoteMessage.notification?.title
        val body = remoteMessage.notification?.body
        // Null when the package has no launch activity; then the extras are skipped and the
        // notification gets a null intent.
        val intent: Intent? = packageManager
            .getLaunchIntentForPackage(DApplication.appContext.packageName)
        remoteMessage.data?.forEach { entry ->
            val key = entry.key
            val value = entry.value
            DLog.d("Building Extra with key:" + key + " with value " + value + ".")
            intent?.putExtra(key, value)
        }
        DNotification.showNotification(
            DApplication.appContext,
            title = title,
            subtitle = body,
            intent = intent
        )
        // The id is read from the data map, so it is null unless the sender includes the
        // PUSH_NOTIFICATION_ID key.
        DFireBaseManager.notify(
            DFireBaseManager.Payload(
                title,
                body,
                remoteMessage.data[PUSH_NOTIFICATION_ID],
            )
        )

    }

    override fun onNewToken(token: String) {
        DLog.trace(token)
        DFireBaseManager.sendRegistrationToServer(token)
    }


}
