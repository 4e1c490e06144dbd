package com.garrinor.reflectandroidclient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast

/**
 * Answers a receiver's refresh request: a short toast changes the screen, so the capturer sends a
 * fresh picture.
 */
class ReflectReceiver(private val context: Context) : BroadcastReceiver() {

    val intentFilter = IntentFilter("com.garrinor.reflectclientandroid.showToast")

    override fun onReceive(context: Context, intent: Intent) {
        Toast.makeText(this.context, R.string.app_name, Toast.LENGTH_SHORT).show()
    }
}
