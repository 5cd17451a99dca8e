/*
 * Posts a new-message notification, with an optional share action, through one shared instance of
 * a class that cannot be constructed elsewhere. showNotification first registers a notification
 * channel on Android O and later, with the given sound and vibration. It then builds the
 * notification with NotificationCompat and hands it to sendNotification. The notification is
 * posted under a fixed tag and id, so each new message replaces the one still showing.
 */
package com.nornevo.android.application.notifications

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.nornevo.android.R

class NewMessageNotifier private constructor() {

    companion object {

        val instance = NewMessageNotifier()

        /**
         * Used as the notification tag, not as the channel id; the channel id comes from the
         * channel string resource.
         */
        private val channelId = "iTNewMessage"

    }

    /**
     * Posts with tag channelId and id 0; below Eclair the string's hashCode is used as the id
     * instead. Posting again with the same tag and id replaces the earlier notification.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private fun sendNotification(context: Context, notification: Notification) {

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            notificationManager.notify(channelId, 0, notification)
        } else {
            notificationManager.notify(channelId.hashCode(), notification)
        }

    }

    /**
     * soundResId must name a resource in this package, since it is turned into an android.resource
     * URI. outIntent is opened when the notification is tapped.
     */
    fun showNotification(context: Context, titleString: String, summaryString: String, shareChooserTitle: String?, color: Int, outIntent: Intent, soundResId: Int) {

        val resources = context.resources
        val largeIcon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        // Alternating off and on times in milliseconds: wait 50, buzz 50, wait 50, buzz 50.
        val vibratePattern = longArrayOf(50, 50, 50, 50)
        val soundUri = Uri.parse("android.resource://" + context.packageName + "/" + soundResId)
        val channelStr = context.getString(R.string.channel)

        // From O on, sound and vibration come from the channel rather than the builder. Creating a
        // channel whose id already exists does not change its sound or vibration, so a later
        // soundResId does not reach that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "%s %s".format(context.getString(R.string.app_name), context.getString(R.string.channel))
            val notificationChannel = NotificationChannel(channelStr, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            notificationChannel.setSound(soundUri, audioAttributes)
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern = vibratePattern

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val notificationBuilder = NotificationCompat.Builder(context, channelStr).apply {
            // Clears the default sound, vibration and lights so that, on older versions, only the
            // explicit ones set below apply.
            setDefaults(0)
            setSmallIcon(R.drawable.ic_stat_notification_new_message)
            setContentTitle(titleString)
            setContentText(summaryString)
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            setLargeIcon(largeIcon)
            setTicker(titleString)
            setColor(color)
            // FLAG_ONE_SHOT lets this PendingIntent fire only once.
            setContentIntent(PendingIntent.getActivity(context, 0, outIntent, PendingIntent.FLAG_ONE_SHOT))

            // Stylized notification
            val notificationStyle = NotificationCompat.BigTextStyle()
            // The expanded view shows the full summary rather than one truncated line.
            notificationStyle.bigText(summaryString)
            notificationStyle.setBigContentTitle(titleString)
            notificationStyle.setSummaryText(summaryString)
            setStyle(notificationStyle)

            setSound(soundUri)
            setVibrate(vibratePattern)
            // Tapping the notification dismisses it.
            setAutoCancel(true)
        }

        // Add Share when shareChooserTitle is set
        if (shareChooserTitle != null) {
            // Share sends the title and summary as one plain-text string through a chooser titled
            // shareChooserTitle.
            notificationBuilder.addAction(R.drawable.ic_action_stat_share,
                    resources.getString(R.string.action_share),
                    PendingIntent.getActivity(context,
                            0,
                            Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, "$titleString $summaryString"), shareChooserTitle),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )
            )
        }

        sendNotification(context, notificationBuilder.build())
    }

}
