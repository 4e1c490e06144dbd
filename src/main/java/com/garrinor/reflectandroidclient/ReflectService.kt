/*
 * Background service started by ReflectActivity that keeps a ReflectReceiver registered for as
 * long as it lives. On API 26 and later, onCreate also moves it to the foreground with an ongoing,
 * minimum-priority notification on its own channel. Binding is not supported, so the service can
 * only be started.
 */
package com.garrinor.reflectandroidclient

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationCompat.PRIORITY_MIN

class ReflectService : Service() {
    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private lateinit var receiver: ReflectReceiver

    override fun onCreate() {
        super.onCreate()
        receiver = ReflectReceiver(this);
        registerReceiver(receiver, receiver.intentFilter)
        // On these versions the service was started with startForegroundService, so it has to call
        // startForeground soon after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reflectStartForeground()
        }
    }

    override fun onBind(intent: Intent): IBinder {
        // Any bind attempt throws, so clients must start the service rather than bind to it.
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }

    /**
     * Creates notification needed to start service on android version >= 8.0
     */
    private fun reflectStartForeground() {
        // Identifier handed to startForeground for the ongoing notification; it must not be 0.
        val NOTIFICATION_ID = 2;
        val channelId =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel("com.garrinor.reflectandroidclient", "backgroundService")
                } else {
                    // If earlier version channel ID is not used
                    ""
                }

        // The channel id is required from API 26, and an empty one is passed on older versions.
        val notification = NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.reflect_app_icon_pp)
                .setContentTitle("Sharing screen using Garrinor Reflect")
                .setPriority(PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()

        startForeground(NOTIFICATION_ID, notification)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // IMPORTANCE_NONE together with PRIORITY_MIN keeps the required notification as
        // unobtrusive as possible.
        val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not create a second one, so each start
        // reuses it.
        service.createNotificationChannel(chan)
        return channelId
    }
}
