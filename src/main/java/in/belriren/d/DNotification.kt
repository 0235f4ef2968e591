/*
 * Builds and posts status-bar notifications with NotificationCompat, either from icons, a title
 * and a big-text body, or from a RemoteViews layout that the caller fills in. showNotification
 * hands construction to buildNotification, then builds, recolors and posts the result.
 * showCustomViewNotification repeats those steps inline for a custom layout. Both posting paths
 * check disableNotification first and post under noti_id, so a later call with the same id
 * replaces the earlier notification.
 */
package `in`.belriren.d

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

object DNotification {
    /**
     * When true, both show methods return without posting unless called with isForce = true;
     * buildNotification ignores it.
     */
    var disableNotification: Boolean = false

    /**
     * Returns an unposted builder the caller may still change; icons, color, auto-cancel and
     * channel are always set, while title, body and tap action are added only for non-null
     * arguments.
     */
    fun buildNotification(
        context: Context,
        small_icon: Int = android.R.drawable.ic_dialog_alert,
        large_icon: Int = android.R.drawable.ic_dialog_alert,
        title: String? = null,
        subtitle: String? = null,
        intent: Intent? = null,
        noti_id: Int = NotificationID.id
    ): NotificationCompat.Builder {

        val largeIcon: Bitmap = BitmapFactory.decodeResource(context.resources, large_icon)
        val notificationBuilder = NotificationCompat.Builder(context)
            .setSmallIcon(small_icon)
            .setLargeIcon(largeIcon)
            .setColor(ContextCompat.getColor(context, R.color.transparent))
            .setAutoCancel(true)



        // The subtitle goes into BigTextStyle, not setContentText, so the body appears as
        // expandable text.
        subtitle?.let {
            notificationBuilder.setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(subtitle)
            )
        }

        title?.let { notificationBuilder.setContentTitle(title) }


        intent?.let {
            // noti_id is reused as the request code, so each id gets its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
            val pendingIntent: PendingIntent = PendingIntent.getActivity(
                context, noti_id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            notificationBuilder.setContentIntent(pendingIntent)
        }

        notificationBuilder.setChannelId(DApplication.CHANNEL_ID)
        return notificationBuilder
    }

    fun showNotification(
        context: Context,
        small_icon: Int = android.R.drawable.ic_dialog_alert,
        large_icon: Int = android.R.drawable.ic_dialog_alert,
        title: String? = null,
        subtitle: String? = null,
        intent: Intent? = null,
        noti_id: Int = NotificationID.id,
        isForce: Boolean = false,
    ) {
        DLog.trace()
        // For example, disableNotification = true with isForce = false only logs and returns;
        // isForce = true posts anyway.
        if (disableNotification && !isForce) {
            DLog.d("Ignored showing Notification as it is disabled uisng setting")
            return
        }
        val notificationBuilder =
            buildNotification(context, small_icon, large_icon, title, subtitle, intent, noti_id)
        val notification: Notification = notificationBuilder.build()
        // Set after build, this color overrides the transparent builder color; before M the
        // builder color remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val color = context.resources.getColor(R.color.error_color_dark, null)
            notification.color = color
        }
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(noti_id, notification)
    }

    fun showCustomViewNotification(
        context: Context,
        small_icon: Int = android.R.drawable.ic_dialog_alert,
        intent: Intent? = null,
        noti_id: Int = NotificationID.id,
        isForce: Boolean = false,
        custom_layout: Int,
        render: (RemoteViews) -> Unit
    ) {
        DLog.trace()
        if (disableNotification && !isForce) {
            DLog.d("Ignored showing Notification as it is disabled uisng setting")
            return
        }

        // render runs before the builder receives the views, so every view update must happen
        // inside that call.
        val mRemoteViews = RemoteViews(context.packageName, custom_layout)
        render(mRemoteViews)


        val mBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(context)
                .setSmallIcon(small_icon)
                .setContent(mRemoteViews)
                .setAutoCancel(true)


        intent?.let {
            val pendingIntent: PendingIntent = PendingIntent.getActivity(
                context, noti_id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            mBuilder.setContentIntent(pendingIntent)
        }

        mBuilder.setChannelId(DApplication.CHANNEL_ID)
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification: Notification = mBuilder.build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val color = context.resources.getColor(R.color.error_color_dark, null)
            notification.color = color
        }

        notificationManager.notify(noti_id, notification)
    }
}
