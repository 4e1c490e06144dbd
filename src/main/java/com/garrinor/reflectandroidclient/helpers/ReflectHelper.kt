package com.garrinor.reflectandroidclient.helpers

import android.app.Activity
import android.graphics.Point
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

object ReflectHelper {

    /**
     * The phone's IPv4 address on its local network: the first one of an interface that is up and
     * not loopback, else the loopback address.
     */
    fun getIpAddress(): String {
        for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
            if (!networkInterface.isUp || networkInterface.isLoopback) {
                continue
            }
            for (address in networkInterface.inetAddresses) {
                if (address is Inet4Address) {
                    return address.hostAddress
                }
            }
        }
        return InetAddress.getLoopbackAddress().hostAddress
    }

    /**
     * The display's real size in pixels, system bars included.
     */
    fun getScreenSize(activity: Activity): Point? {
        val size = Point()
        activity.windowManager.defaultDisplay.getRealSize(size)
        return size
    }
}
