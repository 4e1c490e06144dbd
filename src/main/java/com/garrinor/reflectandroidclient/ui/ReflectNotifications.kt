/*
 * Posts the app's status notification, either "connected" with a device name or a reconnect
 * message. Each one has a vibration pattern, the default sound and auto-cancel, and tapping it
 * opens ReflectActivity. On Android O and later, each call first registers the notification
 * channel, because notifications posted to a channel need it to exist. Both methods post with
 * notification id 1, so each new notification replaces the one shown before. The companion object
 * holds one shared instance, which createInstance creates once and clearInstance drops.
 */
package com.garrinor.reflectandroidclient.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import android.support.v4.app.NotificationCompat
import com.garrinor.reflectandroidclient.R
import com.garrinor.reflectandroidclient.ReflectActivity

class ReflectNotifications(
        private val reflectActivity: ReflectActivity?,
        private val logTag: String?
) {

    /**
     * The builder and the channel use this same id, which ties each notification to the channel
     * created below.
     */
    private val REFLECT_CHANNEL_ID = "com.garrinor.app.reflect.android"

    /**
     * Android reads the pattern as alternating off and on times in milliseconds: wait 1000,
     * vibrate 2000, pause 1000.
     */
    private val VIBRATION_PATTERN = longArrayOf(1000, 2000, 1000)

    fun showNotification(deviceName: String) {

        // reflectActivity must be non-null; the assertion here also covers the later uses of it in
        // this method.
        val notificationManager = reflectActivity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationBuilder = NotificationCompat.Builder(reflectActivity, REFLECT_CHANNEL_ID)

        notificationBuilder.setSmallIcon(R.drawable.status_bar_icon)
                .setLargeIcon(BitmapFactory.decodeResource(reflectActivity.resources, R.drawable.notification))
                .setContentTitle(reflectActivity.getString(R.string.app_name))
                .setContentText(reflectActivity.getString(R.string.connected) + " " + deviceName)
                .setVibrate(VIBRATION_PATTERN)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true)

        // Registering a channel whose id already exists leaves the existing channel in place, so
        // calling this on every notification does not add duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(
                    REFLECT_CHANNEL_ID,
                    reflectActivity.getString(R.string.app_name),
                    importance
            )
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern = VIBRATION_PATTERN
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val intent = Intent(reflectActivity, ReflectActivity::class.java)
        // Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent for both
        // notifications and updates its intent.
        val pendingIntent = PendingIntent.getActivity(reflectActivity, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationBuilder.setContentIntent(pendingIntent)

        // The fixed id 1 means this replaces any Reflect notification already shown, including a
        // reconnect notice.
        notificationManager.notify(1, notificationBuilder.build())
    }

    fun showReconnectNotification() {
        // Builds the same notification as showNotification, but with the reconnect text and no
        // device name.
        val notificationManager = reflectActivity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationBuilder = NotificationCompat.Builder(reflectActivity, REFLECT_CHANNEL_ID)

        notificationBuilder.setSmallIcon(R.drawable.status_bar_icon)
                .setLargeIcon(BitmapFactory.decodeResource(reflectActivity.resources, R.drawable.notification))
                .setContentTitle(reflectActivity.getString(R.string.app_name))
                .setContentText(reflectActivity.getString(R.string.reconnect))
                .setVibrate(VIBRATION_PATTERN)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(
                    REFLECT_CHANNEL_ID,
                    reflectActivity.getString(R.string.app_name),
                    importance
            )
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern = VIBRATION_PATTERN
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val intent = Intent(reflectActivity, ReflectActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(reflectActivity, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationBuilder.setContentIntent(pendingIntent)

        notificationManager.notify(1, notificationBuilder.build())
    }

    companion object {

        var instance: ReflectNotifications? = null

        /**
         * Creates the instance only when none exists; later calls are ignored, even with a
         * different activity, until clearInstance runs.
         */
        fun createInstance(reflectActivity: ReflectActivity?, logTag: String?) {
            if (instance == null) {
                instance = ReflectNotifications(reflectActivity, logTag)
            }
        }

        fun clearInstance() {
            instance = null
        }
    }
}
