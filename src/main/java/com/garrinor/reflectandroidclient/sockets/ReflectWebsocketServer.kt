/*
 * Runs a WebSocket server that exchanges JSON messages with one host. When a host connects, onOpen
 * stores that connection in currentConnectedHost and replies with the device's IP, OS release,
 * manufacturer, screen size and app version. Incoming text messages are dispatched on their
 * "event" field to the ReflectDialogs and ReflectPeerConnection singletons. Each send method
 * builds a JSON event and routes it through sendMessageToHost to the stored connection. Because of
 * this, the send methods and the "requestCandidates" case depend on onOpen having run first.
 */
package com.garrinor.reflectandroidclient.sockets

import android.content.res.Configuration
import android.os.Build
import android.util.Log
import com.garrinor.reflectandroidclient.R
import com.garrinor.reflectandroidclient.ReflectActivity
import com.garrinor.reflectandroidclient.helpers.ReflectHelper
import com.garrinor.reflectandroidclient.ui.ReflectDialogs
import com.garrinor.reflectandroidclient.webrtc.ReflectPeerConnection
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

class ReflectWebsocketServer(
        address: InetSocketAddress?,
        private val reflectActivity: ReflectActivity?,
        private val logTag: String?
) : WebSocketServer(address) {

    /**
     * Only the most recently opened connection is kept; a later onOpen replaces it, and onClose
     * does not clear it.
     */
    private var currentConnectedHost: WebSocket? = null

    override fun onStart() {}

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        Log.e(logTag, "websocket onOpen:" + conn.remoteSocketAddress + "," + handshake)

        currentConnectedHost = conn
        // reflectActivity must be non-null here, because the non-null assertion is also relied on
        // by the later resource and version lookups.
        val screenSize = ReflectHelper.getScreenSize(reflectActivity!!)
        try {
            val reflectTransmitMessage = JSONObject()
            reflectTransmitMessage.put("event", "clientConnectionDetails")
            reflectTransmitMessage.put("ip", ReflectHelper.getIpAddress())
            reflectTransmitMessage.put("operatingSystem", "Android: " + Build.VERSION.RELEASE)
            reflectTransmitMessage.put("deviceName", "Android: " + Build.MANUFACTURER)
            var screenWidth = screenSize!!.x
            var screenHeight = screenSize.y
            // In portrait orientation the reported width and height are swapped
            if (reflectActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // For example, a screen reported as x=1080, y=1920 while in portrait is sent as
                // screenWidth 1920 and screenHeight 1080.
                screenWidth = screenSize.y
                screenHeight = screenSize.x
            }
            reflectTransmitMessage.put("screenWidth", screenWidth)
            reflectTransmitMessage.put("screenHeight", screenHeight)
            reflectTransmitMessage.put("clientVersion", reflectActivity.appVersion)

            // The reply is sent on conn directly rather than through sendMessageToHost, so it
            // reaches the connection that just opened.
            conn.send(reflectTransmitMessage.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        Log.e(logTag, "websocket onClose:" + conn.remoteSocketAddress + "," + code + "," + reason)
        // The safe calls make teardown a no-op when the dialog or peer-connection singletons have
        // not been created.
        ReflectDialogs.instance?.hideConnectedDialog()
        ReflectPeerConnection.instance?.closePeerConnection()
    }

    /**
     * Binary frames are ignored; the protocol is carried only in text frames.
     */
    override fun onMessage(conn: WebSocket?, message: ByteBuffer?) {}

    override fun onMessage(conn: WebSocket?, message: String?) {
        try {
            // Non-JSON text or a missing "event" key throws JSONException, which is caught below,
            // so the message is dropped.
            val jsonMessage = JSONObject(message)
            val receivedMessage = jsonMessage.getString("event")
            when (receivedMessage) {
                "setupRTCConnection" -> {
                    // Hands this server to the peer connection so it has a channel to the host.
                    ReflectPeerConnection.instance?.selectVideoSource(this)
                }
                "pincode" -> {
                    Log.e(logTag, "pincode")
                    ReflectDialogs.instance?.hideConnectingDialog()
                    ReflectDialogs.instance?.showPincodeDialog()
                }
                "wrongPincode" -> {
                    ReflectDialogs.instance?.hideConnectingDialog()
                    ReflectDialogs.instance?.showPincodeDialog()
                }
                "answer" -> {
                    // Expects the shape {"event":"answer","answer":{"sdp":"..."}}; only "sdp" is
                    // read, and the type is always set to ANSWER.
                    val answerMessage = jsonMessage.getJSONObject("answer")
                    val answer =
                            SessionDescription(SessionDescription.Type.ANSWER, answerMessage.getString("sdp"))
                    ReflectPeerConnection.instance?.setAnswer(answer)
                }
                "requestCandidates" -> {
                    // Needs currentConnectedHost to have been set by onOpen; only JSONException is
                    // caught here, so a null host is not handled.
                    ReflectPeerConnection.instance?.createNewPeerConnection(
                            currentConnectedHost!!.remoteSocketAddress
                    )
                }
                "connectionFailure" -> {
                    ReflectDialogs.instance?.showErrorDialog(
                            reflectActivity?.getString(R.string.connectionerror)
                    )
                    // The error dialog is shown first, then the socket thread is closed and
                    // "closeConnection" is sent to the host.
                    sendCloseConnection()
                }
                "restartIce" -> {
                    ReflectPeerConnection.instance?.restartIce()
                }
                "requestRefreshAndroid" -> {
                    // "fullscreen" is read as a string, and toBoolean gives true only for "true"
                    // in any letter case; for example, "yes" or "1" become false.
                    ReflectPeerConnection.instance?.requestRefreshAndroid(
                            jsonMessage.getString("fullscreen").toBoolean()
                    )
                }
                "mouse" -> {}
                "keyboard" -> {}
                else -> {}
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Server and connection errors are ignored; disconnects are handled only through onClose.
     */
    override fun onError(conn: WebSocket?, ex: Exception?) {}

    fun sendPincode(pincode: String?) {
        try {
            val reflectTransmitMessage = JSONObject()
            reflectTransmitMessage.put("event", "pincode")
            reflectTransmitMessage.put("value", pincode)
            sendMessageToHost(reflectTransmitMessage.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * ReflectSocketConnection's thread is closed before the message is built, but the
     * "closeConnection" event still goes out over this WebSocket.
     */
    fun sendCloseConnection() {
        ReflectSocketConnection.instance?.closeSocketThread()
        try {
            val reflectTransmitMessage = JSONObject()
            reflectTransmitMessage.put("event", "closeConnection")
            sendMessageToHost(reflectTransmitMessage.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun sendStreamAvailable() {
        try {
            val reflectTransmitMessage = JSONObject()
            reflectTransmitMessage.put("event", "streamAvailable")
            sendMessageToHost(reflectTransmitMessage.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The message has the shape {"event":"streamOffer","offer":{"type":"offer","sdp":offer}}.
     */
    fun sendOffer(offer: String?) {
        try {
            val offerJSON = JSONObject()
            offerJSON.put("type", "offer")
            offerJSON.put("sdp", offer)
            val reflectTransmitMessage = JSONObject()
            reflectTransmitMessage.put("event", "streamOffer")
            reflectTransmitMessage.put("offer", offerJSON)
            sendMessageToHost(reflectTransmitMessage.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun sendIceCandidate(candidate: IceCandidate) {
        try {
            val candidateJSON = JSONObject()
            candidateJSON.put("sdpMid", candidate.sdpMid)
            candidateJSON.put("sdpMLineIndex", candidate.sdpMLineIndex)
            // The candidate's SDP line is sent under the key "candidate", next to sdpMid and
            // sdpMLineIndex.
            candidateJSON.put("candidate", candidate.sdp)
            val reflectTransmitMessage = JSONObject()
            reflectTransmitMessage.put("event", "streamICECandidate")
            reflectTransmitMessage.put("candidate", candidateJSON)
            sendMessageToHost(reflectTransmitMessage.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Any exception is printed and swallowed, including a null host or a closed socket, so none of
     * the send methods throws to its caller.
     */
    private fun sendMessageToHost(message: String) {
        try {
            currentConnectedHost!!.send(message)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @Throws(IOException::class, InterruptedException::class)
    override fun stop() {
        // The host's connection is closed before the server itself is stopped.
        currentConnectedHost?.close()
        try {
            // super.stop(100) gives the server up to 100 milliseconds to shut down; if it throws,
            // the activity is finished instead.
            super.stop(100)
        } catch (e: Exception) {
            Log.e(logTag, "Still releasing resources ...")
            reflectActivity!!.finish()
            e.printStackTrace()
        }

    }
}
