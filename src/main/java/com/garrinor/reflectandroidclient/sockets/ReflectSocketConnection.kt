/*
 * Runs one connection request at a time on its own thread. It connects a TCP socket to the
 * receiver's RECEIVER_PORT, writes a single newline-ended JSON connectRequest naming the
 * activity's websocket server host and port, then blocks reading until the receiver closes.
 * connectToSocket first calls closeSocketThread, so a new request ends the previous one. A failed
 * connect hides the connecting dialog and shows the connection error through
 * ReflectDialogs.instance.
 */
package com.garrinor.reflectandroidclient.sockets

import android.util.Log
import com.garrinor.reflectandroidclient.R
import com.garrinor.reflectandroidclient.ReflectActivity
import com.garrinor.reflectandroidclient.ui.ReflectDialogs
import org.json.JSONObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Asks a receiver to connect back to the activity's websocket server, and keeps that request's
 * socket open until it is closed from either side.
 */
class ReflectSocketConnection(
        private val reflectActivity: ReflectActivity,
        private val logTag: String?
) {

    private var socketThread: Thread? = null
    private var socket: Socket? = null

    fun connectToSocket(name: String?, ip: String) {
        closeSocketThread()
        val socket = Socket()
        // Stored before the thread starts so closeSocketThread can close it while connect or read
        // blocks; that close makes the blocked call throw IOException and the thread ends.
        this.socket = socket
        socketThread = Thread {
            try {
                socket.connect(InetSocketAddress(ip, RECEIVER_PORT), CONNECT_TIMEOUT)
            } catch (e: IOException) {
                Log.e(logTag, "receiver $name not reachable at $ip", e)
                ReflectDialogs.instance?.hideConnectingDialog()
                ReflectDialogs.instance?.showErrorDialog(reflectActivity.getString(R.string.connectionerror))
                return@Thread
            }
            try {
                val server = reflectActivity.reflectWebsocketServer!!.address
                val reflectTransmitMessage = JSONObject()
                reflectTransmitMessage.put("event", "connectRequest")
                reflectTransmitMessage.put("ip", server.hostString)
                reflectTransmitMessage.put("port", server.port)
                socket.getOutputStream().write((reflectTransmitMessage.toString() + "\n").toByteArray())
                // read returns -1 only at end of stream, so this loop discards anything sent and
                // holds the thread for the socket's lifetime.
                while (socket.getInputStream().read() != -1) {
                }
            } catch (e: IOException) {
                Log.e(logTag, "socket to $name closed", e)
            } finally {
                socket.close()
            }
        }
        socketThread!!.start()
    }

    fun closeSocketThread() {
        try {
            socket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Interrupting does not unblock socket I/O; closing the socket above is what ends the
        // thread.
        socketThread?.interrupt()
        socket = null
        socketThread = null
    }

    companion object {

        /** Port a receiver listens on for connection requests */
        const val RECEIVER_PORT = 8081
        private const val CONNECT_TIMEOUT = 5000

        var instance: ReflectSocketConnection? = null

        fun createInstance(reflectActivity: ReflectActivity, logTag: String?) {
            if (instance == null) {
                instance = ReflectSocketConnection(reflectActivity, logTag)
            }
        }

        fun clearInstance() {
            instance = null
        }
    }
}
