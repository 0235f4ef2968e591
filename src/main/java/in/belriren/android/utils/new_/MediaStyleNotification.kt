/*
 * Builds the ongoing media notification for a playback session. init stores a PendingIntent that
 * opens a chosen activity. buildCommonNotification copies the session metadata and applies the
 * shared style, priority and icons. getNotification then adds four action buttons and a title
 * picked by Type. getNotificationAction turns each Action into an icon, a label and a media-button
 * PendingIntent carrying a PlaybackStateCompat action, which the media button receiver delivers.
 * Call init first, or the notification has no tap target.
 */
package `in`.belriren.android.utils.new_

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.session.MediaButtonReceiver

import `in`.belriren.android.utils.R
import `in`.belriren.d.DApplication
import `in`.belriren.d.DLog

object MediaStyleNotification {

    /**
     * Null until init runs; once set, every notification built afterwards opens this activity when
     * tapped.
     */
    var mContentInent : PendingIntent? = null

    fun init(context : Context, cls: Class<out Activity>) {
        val  intent = Intent(context, cls).apply {
            flags =  Intent.FLAG_ACTIVITY_NEW_TASK or  Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means a later init for the same activity updates
        // the existing PendingIntent instead of adding another.
        mContentInent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    const val  NOTIFICATION_ID = 111
    enum class Type {
        TRY_PAY,PLAY,NOT_PLAY, ERROR, LOADING
    }
    enum class Action {
        NO_ACTION, PLAY_PAUSE, PLAYING, PAUSE, NEXT, PREVIOUS, QUIT, LOADING
    }

    /**
     * Each branch adds exactly four actions. The compact view shows indices 0, 1 and 2, so QUIT at
     * index 3 appears only when the notification is expanded. For PLAY, the compact view shows
     * previous, pause and next. Each branch's title replaces the one copied from metadata; with no
     * metadata, PLAY yields "Playing " with a trailing space.
     */
    fun getNotification(context: Context, mediaSession: MediaSessionCompat, type : Type) : Notification {
        DLog.trace(type.name)
        val builder = buildCommonNotification(mediaSession, context)
        when(type) {
            Type.LOADING -> {
                // The three NO_ACTION placeholders have null intents, so tapping them does
                // nothing, and they keep QUIT in fourth place as in the other types.
                builder.addAction(getNotificationAction(context, Action.NO_ACTION))
                builder.addAction(getNotificationAction(context, Action.NO_ACTION))
                builder.addAction(getNotificationAction(context, Action.NO_ACTION))
                builder.addAction(getNotificationAction(context, Action.QUIT))
                builder.setContentTitle("Tap to open the app")
            }
            Type.PLAY -> {
                builder.addAction(getNotificationAction(context, Action.PREVIOUS))
                builder.addAction(getNotificationAction(context, Action.PAUSE))
                builder.addAction(getNotificationAction(context, Action.NEXT))
                builder.addAction(getNotificationAction(context, Action.QUIT))
                builder.setContentTitle("Playing ${mediaSession.controller.metadata?.description?.title ?: ""}")
            }
            Type.NOT_PLAY -> {
                builder.addAction(getNotificationAction(context, Action.PREVIOUS))
                // The PLAYING action shows the play icon and sends ACTION_PLAY, so from this state
                // the middle button resumes playback.
                builder.addAction(getNotificationAction(context, Action.PLAYING))
                builder.addAction(getNotificationAction(context, Action.NEXT))
                builder.addAction(getNotificationAction(context, Action.QUIT))
                builder.setContentTitle("Stop Playing ${mediaSession.controller.metadata?.description?.title ?: ""}")
            }
            Type.ERROR -> {
                builder.addAction(getNotificationAction(context, Action.PREVIOUS))
                builder.addAction(getNotificationAction(context, Action.PLAYING))
                builder.addAction(getNotificationAction(context, Action.NEXT))
                builder.addAction(getNotificationAction(context, Action.QUIT))
                builder.setContentTitle("Error Playing ${mediaSession.controller.metadata?.description?.title ?: ""}")
            }
            Type.TRY_PAY -> {
                builder.addAction(getNotificationAction(context, Action.PREVIOUS))
                // The LOADING action shows the loading icon but sends ACTION_PAUSE, so tapping it
                // during a try stops the attempt.
                builder.addAction(getNotificationAction(context, Action.LOADING))
                builder.addAction(getNotificationAction(context, Action.NEXT))
                builder.addAction(getNotificationAction(context, Action.QUIT))
                builder.setContentTitle("Try Playing ${mediaSession.controller.metadata?.description?.title ?: ""}")
            }
        }
        return builder.build()
    }


    /**
     * The returned builder has no actions yet; getNotification adds them afterwards.
     */
    private fun buildCommonNotification(mediaSession: MediaSessionCompat, activity: Context) : NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(activity, DApplication.CHANNEL_ID)
        // Without metadata, the title, text, subtext and category stay unset here.
        mediaSession.controller.metadata?.let {
            val description = it.description
            builder.setContentTitle(description.title)
            builder.setContentText(description.subtitle)
            builder.setSubText(description.description)
            builder.setLargeIcon(description.iconBitmap)
            builder.setCategory(Notification.CATEGORY_TRANSPORT)
        }
        mContentInent?.let {
            builder.setContentIntent(it)
        }
        // Dismissing the notification sends ACTION_STOP through the media button receiver, the
        // same action as the QUIT button.
        builder.setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(activity,
            PlaybackStateCompat.ACTION_STOP))
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)

        // MediaStyle is skipped on Huawei devices running Android 5.x
        if (!isLolliPopHuawei()) {
            // setShowActionsInCompactView(0,1,2) requires at least three actions on the builder,
            // which every getNotification branch supplies.
            builder.setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.sessionToken)
                .setShowActionsInCompactView(0,1,2)
                .setShowCancelButton(true)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(activity,
                    PlaybackStateCompat.ACTION_STOP)))
        }
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        // Both branches set the same small icon; only API 21 and later also get the tint colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_stat_radio)
            builder.color = ContextCompat.getColor(activity, R.color.tintBackground)
        } else {
            builder.setSmallIcon(R.drawable.ic_stat_radio)
        }
        builder.setAutoCancel(false)
        // Because this runs after the metadata block, the app logo replaces any artwork icon taken
        // from the metadata.
        builder.setLargeIcon(BitmapFactory.decodeResource(activity.resources, R.drawable.utils_ic_logo))
        // Ongoing together with autoCancel false keeps the notification from being swiped away or
        // removed when its content intent is tapped.
        builder.setOngoing(true)
        return builder
    }


    /**
     * PLAY_PAUSE shows the pause icon but sends ACTION_PLAY_PAUSE, which toggles. NO_ACTION is the
     * only case with a null intent.
     */
    fun getNotificationAction(context: Context, action: Action) : NotificationCompat.Action {
        when(action) {
            Action.NO_ACTION ->
                return NotificationCompat.Action(R.drawable.utils_ic_loading, context.resources.getString(R.string.loading), null)
            Action.PLAYING ->
                return NotificationCompat.Action(R.drawable.utils_ic_play,context.resources.getString(R.string.play),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY))
            Action.PAUSE ->
                return NotificationCompat.Action(R.drawable.utils_ic_pause,context.resources.getString(R.string.pause),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE))
            Action.PLAY_PAUSE ->
                return NotificationCompat.Action(R.drawable.utils_ic_pause,context.resources.getString(R.string.pause),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE))

            Action.NEXT ->
                return NotificationCompat.Action(R.drawable.utils_ic_next,context.resources.getString(R.string.next),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
            Action.PREVIOUS ->
                return NotificationCompat.Action(R.drawable.utils_ic_prev,context.resources.getString(R.string.prev),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
            Action.QUIT ->
                return NotificationCompat.Action(R.drawable.utils_ic_quit,context.resources.getString(R.string.quit),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
            Action.LOADING ->
                return NotificationCompat.Action(R.drawable.utils_ic_loading, context.resources.getString(R.string.loading),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE))

        }
        return NotificationCompat.Action(R.drawable.utils_ic_stop, context.resources.getString(R.string.error),             MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY))
    }








    /**
     * Cancels every notification this app has posted, not only the one with NOTIFICATION_ID; a
     * null manager is skipped.
     */
    fun clearAllNotification(mContext: Context) {
        (mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancelAll()
    }

    /**
     * True only when the API level is 21 or 22 and the manufacturer string matches, ignoring case.
     */
    fun isLolliPopHuawei() : Boolean {
        return (android.os.Build.VERSION.SDK_INT == 22 || android.os.Build.VERSION.SDK_INT == 21) && android.os.Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)
    }


}
