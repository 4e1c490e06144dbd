// Stand-in for the big-screen receiver (stubs/receiver), in real use a program on another device: it
// listens and advertises on loopback only, and speaks the app's websocket protocol. See README.
package receiver

import com.garrinor.reflectandroidclient.sockets.ReflectSocketConnection
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlin.concurrent.thread

class ReceiverStandIn(val name: String, private val pincode: String, address: String = "127.0.0.1") {

    /** Every event received from the app, in order: the connection request first. */
    val events: MutableList<JSONObject> = CopyOnWriteArrayList()

    private val host = InetAddress.getByName(address)
    private val serverSocket = ServerSocket(ReflectSocketConnection.RECEIVER_PORT, 50, host)
    private val jmdns = JmDNS.create(host, name)
    private var requestSocket: Socket? = null
    private var websocket: WebSocketClient? = null

    init {
        jmdns.registerService(ServiceInfo.create("_prowisereflect._tcp.local.", name, serverSocket.localPort, ""))
        thread(isDaemon = true, name = "receiver $name") {
            while (true) {
                val socket = try {
                    serverSocket.accept()
                } catch (e: IOException) {
                    break
                }
                requestSocket = socket
                val request = JSONObject(socket.getInputStream().bufferedReader().readLine())
                events.add(request)
                connectBack(URI("ws://" + request.getString("ip") + ":" + request.getInt("port")))
            }
        }
    }

    private fun connectBack(uri: URI) {
        websocket = object : WebSocketClient(uri) {
            override fun onOpen(handshake: ServerHandshake) {}

            override fun onMessage(message: String) {
                val event = JSONObject(message)
                events.add(event)
                answer(event)
            }

            override fun onClose(code: Int, reason: String, remote: Boolean) {}

            override fun onError(ex: Exception) {}
        }
        websocket!!.connect()
    }

    private fun answer(event: JSONObject) {
        when (event.getString("event")) {
            "clientConnectionDetails" -> send("pincode")
            "pincode" -> send(if (event.getString("value") == pincode) "setupRTCConnection" else "wrongPincode")
            "streamAvailable" -> send("requestCandidates")
            "streamOffer" -> {
                val offer = event.getJSONObject("offer").getString("sdp")
                send("answer", JSONObject().put("answer", JSONObject().put("type", "answer").put("sdp", answerTo(offer))))
            }
            "closeConnection" -> closeWebsocket()
        }
    }

    /** Receives what the offer sends and sends what it receives; its own streams are none. */
    private fun answerTo(offer: String) = offer.split("\r\n")
            .filter { !it.startsWith("a=msid:") }
            .joinToString("\r\n") {
                when (it) {
                    "a=sendonly" -> "a=recvonly"
                    "a=recvonly" -> "a=sendonly"
                    else -> it
                }
            }

    /** Sends an event to the app, such as connectionFailure, restartIce or requestRefreshAndroid. */
    fun send(event: String, values: JSONObject = JSONObject()) {
        websocket!!.send(values.put("event", event).toString())
    }

    fun closeWebsocket() {
        websocket?.close()
    }

    /** Goes away: unadvertised, no longer listening, and every connection closed. */
    fun stop() {
        jmdns.unregisterAllServices()
        jmdns.close()
        serverSocket.close()
        requestSocket?.close()
        websocket?.closeConnection(1001, "receiver stopped")
    }
}
