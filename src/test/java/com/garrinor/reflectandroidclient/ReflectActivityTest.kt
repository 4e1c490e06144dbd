/*
 * Drives ReflectActivity under Robolectric against ReceiverStandIn receivers on loopback, through
 * discovery, connecting by list or code, pincode, capture permission, WebRTC offers, the connected
 * dialog, connection loss and shutdown. Receivers and the websocket server run on real background
 * threads, while the main looper advances only when a test idles it; waitFor alternates the two
 * until a condition holds. tearDown stops every receiver and the activity, then fails the test if
 * any thread threw an uncaught exception.
 */
package com.garrinor.reflectandroidclient

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.garrinor.reflectandroidclient.helpers.ReflectHelper
import com.garrinor.reflectandroidclient.sockets.ReflectSocketConnection
import com.garrinor.reflectandroidclient.ui.ReflectDialogs
import com.garrinor.reflectandroidclient.ui.ReflectNotifications
import com.garrinor.reflectandroidclient.webrtc.ReflectPeerConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.webrtc.PeerConnection
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.VideoTrack
import receiver.ReceiverStandIn
import java.net.ConnectException
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ReflectActivityTest {

    /**
     * Every receiver made by receiver() is listed here so tearDown stops it, freeing its port and
     * advertisement.
     */
    private val receivers = ArrayList<ReceiverStandIn>()
    private var controller: ActivityController<ReflectActivity>? = null
    private val activity get() = controller!!.get()
    private val peer get() = ReflectPeerConnection.instance!!
    /**
     * A thread-safe list, because the handler runs on whichever thread threw.
     */
    private val crashes = CopyOnWriteArrayList<Throwable>()

    /** On Android an exception that no code catches, on any thread, ends the app. */
    @Before
    fun recordCrashes() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
    }

    @After
    fun tearDown() {
        receivers.forEach { it.stop() }
        // The ?. chain skips this when j15 has already destroyed the activity and cleared
        // controller.
        controller?.pause()?.stop()?.destroy()
        // Checked after cleanup, so exceptions thrown while shutting down also fail the test.
        assertEquals(listOf<Throwable>(), crashes)
    }

    /**
     * Each receiver needs its own address, as it binds RECEIVER_PORT there; the pincode is always
     * 1234.
     */
    private fun receiver(name: String = "Meeting room", address: String = "127.0.0.1") =
            ReceiverStandIn(name, "1234", address).also { receivers.add(it) }

    private fun launch(grant: Boolean = true): ReflectActivity {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(ReflectActivity::class.java).setup()
        // The service is created directly, since Robolectric only records startService calls.
        Robolectric.buildService(ReflectService::class.java).create()
        answerPermission(grant)
        return activity
    }

    private fun answerPermission(grant: Boolean) {
        // The pending request is the activity's screen-capture intent (j1 checks it);
        // receiveResult hands the chosen result code back to the activity.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is 15 s; each pass runs the UI work posted by background threads, then
        // sleeps 20 ms so socket and WebRTC threads can proceed.
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun ReceiverStandIn.received(event: String) = events.filter { it.getString("event") == event }

    private fun ReceiverStandIn.awaitEvent(event: String, count: Int = 1): JSONObject {
        waitFor("$event #$count") { received(event).size >= count }
        // count is 1-based: count 2 returns the second matching event.
        return received(event)[count - 1]
    }

    /**
     * Reads the RecyclerView's laid-out children, so a row counts only once it has been bound and
     * shown.
     */
    private fun rows() = activity.reflectDevicesList.let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Both showing and message are checked, because the latest dialog may be an older one already
     * dismissed or not yet replaced.
     */
    private fun awaitDialog(message: String): AlertDialog {
        waitFor("dialog '$message'") { dialog().isShowing && dialog().message() == message }
        return dialog()
    }

    /**
     * Content text of the notification with id 1, or null while none is posted.
     */
    private fun notificationText() =
            shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(1)?.let { shadowOf(it).contentText }

    private fun string(id: Int) = activity.getString(id)

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Idling runs what the click posted to the UI thread before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** How many dialogs with this message were shown, those that later ones have already replaced too. */
    private fun shown(message: String) = ShadowDialog.getShownDialogs().count { (it as? AlertDialog)?.message() == message }

    private fun connectWithCode(code: String) {
        activity.findViewById<TextView>(R.id.connectWithCodeText).performClick()
        dialog().findViewById<EditText>(R.id.codeInput)!!.setText(code)
        press(dialog(), AlertDialog.BUTTON_POSITIVE)
    }

    private fun enterPin(pin: String, count: Int = 1) {
        // Typed codes serve as the device name, so the pin prompt ends with 127.0.0.1.
        val pinDialog = awaitDialog(string(R.string.pincode) + " 127.0.0.1")
        pinDialog.findViewById<EditText>(R.id.pincodeInput)!!.setText(pin)
        press(pinDialog, AlertDialog.BUTTON_POSITIVE)
        // count is the receiver's total of pincode events, so a second attempt waits for 2.
        waitFor("pincode $pin sent") { receivers[0].received("pincode").size >= count }
    }

    /** Connects by code, gives the pin and waits until the receiver has answered both offers. */
    private fun stream(): AlertDialog {
        launch()
        val receiver = receiver()
        connectWithCode("127.0.0.1")
        enterPin("1234")
        receiver.awaitEvent("streamOffer", 2)
        return awaitDialog(string(R.string.connected) + " 127.0.0.1")
    }

    @Test
    fun j1_launchShowsMainScreenStartsServiceAndServerAndAsksForCapture() {
        // Built without launch(), so the capture request stays unanswered and can be inspected
        // below.
        controller = Robolectric.buildActivity(ReflectActivity::class.java).setup()
        assertEquals("Reflect", activity.findViewById<TextView>(R.id.appname).text)
        listOf(R.id.connectWithCodeText, R.id.listname, R.id.nodevices).forEach {
            assertEquals(View.VISIBLE, activity.findViewById<TextView>(it).visibility)
        }
        assertEquals(0, activity.reflectDevicesAdapter.itemCount)

        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(ReflectService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(ReflectService::class.java).create().get()
        assertEquals(2, shadowOf(service).lastForegroundNotificationId)

        // Polls until the activity's websocket server accepts TCP connections on port 8082 of the
        // phone's address.
        waitFor("websocket server") { runCatching { Socket(ReflectHelper.getIpAddress(), 8082).close() }.isSuccess }

        val request = shadowOf(activity).nextStartedActivityForResult
        val projection = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        assertEquals(projection.createScreenCaptureIntent().component, request.intent.component)
        assertEquals(1, request.requestCode)
    }

    @Test
    fun j2_discoveryListsReceiversAndSkipsLostOnes() {
        launch()
        receiver()
        val lobby = receiver("Lobby", "127.0.0.2")
        // Sorted because the order in which the two are resolved varies.
        waitFor("both receivers listed") { rows().sorted() == listOf("Lobby", "Meeting room") }
        assertEquals(View.GONE, activity.noDevices.visibility)
        assertEquals(View.VISIBLE, activity.reflectDevicesList.visibility)

        val firstBrowse = activity.browseDisposable!!
        activity.startDiscovery()
        // A second browse finds Lobby again, giving two log lines while the adapter still holds 2
        // entries, since add drops a repeated serviceName.
        waitFor("Lobby found twice") { ShadowLog.getLogsForTag("ReflectAndroidClient").count { "Lobby" in it.msg } == 2 }
        firstBrowse.dispose()
        assertEquals(2, activity.reflectDevicesAdapter.itemCount)

        activity.reflectDevicesAdapter.clear()
        lobby.stop()
        // Lobby's loss is logged but not re-added, so the cleared adapter stays at 0.
        waitFor("Lobby lost") { ShadowLog.getLogsForTag("ReflectAndroidClient").any { "Lobby" in it.msg && "lost=true" in it.msg } }
        assertEquals(0, activity.reflectDevicesAdapter.itemCount)
    }

    @Test
    fun j3_pullToRefreshClearsAndBrowsesAgainAfterOneSecond() {
        launch()
        receiver()
        waitFor("receiver listed") { rows() == listOf("Meeting room") }

        activity.refreshLayout.isRefreshing = true
        // The listener is private to SwipeRefreshLayout, so it is fetched by reflection; setting
        // isRefreshing alone does not call it.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(activity.refreshLayout, "mListener").onRefresh()
        assertEquals(View.VISIBLE, activity.noDevices.visibility)
        assertEquals(View.INVISIBLE, activity.reflectDevicesList.visibility)
        assertEquals(0, activity.reflectDevicesAdapter.itemCount)

        // Advancing the looper clock by one second runs the delayed browse that ends refreshing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(activity.refreshLayout.isRefreshing)
        waitFor("receiver listed again") { rows() == listOf("Meeting room") }
    }

    @Test
    fun j4_pauseStopsBrowsingAndResumeBrowsesAgain() {
        launch()
        receiver()
        waitFor("receiver listed") { rows() == listOf("Meeting room") }

        controller!!.pause()
        assertNull(activity.browseDisposable)
        assertEquals(0, activity.reflectDevicesAdapter.itemCount)

        controller!!.resume()
        waitFor("receiver listed again") { rows() == listOf("Meeting room") }
    }

    @Test
    fun j5_connectToListedReceiver() {
        launch()
        val receiver = receiver()
        waitFor("receiver listed") { rows() == listOf("Meeting room") }
        // Tapping the row goes through the adapter's listener to the confirm dialog.
        activity.reflectDevicesList.getChildAt(0).performClick()
        assertEquals(string(R.string.connect_to) + " Meeting room?", dialog().message())
        press(dialog(), AlertDialog.BUTTON_POSITIVE)
        // shown counts replaced dialogs too, so 1 means the connecting dialog was shown exactly
        // once.
        assertEquals(1, shown(string(R.string.connecting)))

        val request = receiver.awaitEvent("connectRequest")
        // The request carries the websocket server's port 8082, the one the receiver connects back
        // to.
        assertEquals(8082, request.getInt("port"))
        val details = receiver.awaitEvent("clientConnectionDetails")
        assertEquals(ReflectHelper.getIpAddress(), details.getString("ip"))
        // Width is not smaller than height: the reported size puts the longer side first.
        assertTrue(details.getInt("screenWidth") >= details.getInt("screenHeight"))
        assertEquals("1.1.0", details.getString("clientVersion"))
    }

    @Test
    fun j6_connectWithCodeAndUnreachableCode() {
        launch()
        val receiver = receiver()
        connectWithCode("127.0.0.1")
        receiver.awaitEvent("clientConnectionDetails")

        connectWithCode("127.0.0.3")
        awaitDialog(string(R.string.connectionerror))
    }

    @Test
    fun j7_pincodeWrongRightAndCancel() {
        launch()
        val receiver = receiver()
        connectWithCode("127.0.0.1")
        enterPin("0000")
        enterPin("1234", 2)
        receiver.awaitEvent("streamAvailable")

        connectWithCode("127.0.0.1")
        press(awaitDialog(string(R.string.pincode) + " 127.0.0.1"), AlertDialog.BUTTON_NEGATIVE)
        receiver.awaitEvent("closeConnection")
    }

    @Test
    fun j8_refusedCapturePermissionIsAskedAgain() {
        launch(grant = false)
        val receiver = receiver()
        connectWithCode("127.0.0.1")
        enterPin("1234")
        awaitDialog(string(R.string.permission))
        receiver.send("requestCandidates")
        receiver.awaitEvent("streamOffer", 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        answerPermission(grant = false)
        receiver.awaitEvent("closeConnection")
        waitFor("peer connection closed without capture") { peer.peerConnection.disposed }

        connectWithCode("127.0.0.1")
        // The same receiver keeps its earlier events, so this is its second pincode.
        enterPin("1234", 2)
        awaitDialog(string(R.string.permission))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        answerPermission(grant = true)
        receiver.awaitEvent("streamAvailable")
    }

    @Test
    fun j9_streamNegotiationStartsCaptureAndReportsConnection() {
        stream()
        val receiver = receivers[0]
        // The first offer carries no msid line; the second carries one for the track.
        assertFalse("a=msid:" in receiver.received("streamOffer")[0].getJSONObject("offer").getString("sdp"))
        assertTrue("a=msid:" in receiver.received("streamOffer")[1].getJSONObject("offer").getString("sdp"))
        val capturer = peer.videoCapturer as ScreenCapturerAndroid
        val screen = ReflectHelper.getScreenSize(activity)!!
        assertTrue(capturer.capturing)
        // Capture size is the display's longer side by its shorter side, e.g. a 1080x1920 screen
        // captures at 1920x1080.
        assertEquals(maxOf(screen.x, screen.y), capturer.width)
        assertEquals(minOf(screen.x, screen.y), capturer.height)
        waitFor("app moved to the back") { shadowOf(activity).isTaskMovedToBack }
        waitFor("connected notification") {
            // Each poll also advances the clock by one second, so delayed notification updates get
            // to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            notificationText() == string(R.string.connected) + " 127.0.0.1"
        }
        receiver.awaitEvent("streamICECandidate")

        // An ICE restart makes the app send a third offer.
        receiver.send("restartIce")
        receiver.awaitEvent("streamOffer", 3)
    }

    @Test
    fun j10_connectedDialogPausesResumesAndDisconnects() {
        val connected = stream()
        // A private field is read by reflection to check enabled() as pause and resume toggle it.
        val track = ReflectionHelpers.getField<VideoTrack>(peer, "videoTrack")
        press(connected, AlertDialog.BUTTON_POSITIVE)
        assertFalse(track.enabled())
        assertEquals(string(R.string.resume), connected.getButton(AlertDialog.BUTTON_POSITIVE).text)
        press(connected, AlertDialog.BUTTON_POSITIVE)
        assertTrue(track.enabled())

        press(connected, AlertDialog.BUTTON_NEGATIVE)
        receivers[0].awaitEvent("closeConnection")
        waitFor("peer connection closed") { peer.peerConnection.disposed }
        // An ICE disconnect after the user's own disconnect opens no reconnect dialog and resets
        // userClosed.
        peer.onIceConnectionChange(PeerConnection.IceConnectionState.DISCONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog().isShowing)
        assertFalse(peer.userClosed)
    }

    @Test
    fun j11_connectionLossOffersReconnect() {
        val connected = stream()
        // DISCONNECTED then FAILED is the loss path: the connected dialog goes away and, after
        // idling, the peer connection is disposed and reconnect is offered.
        peer.onIceConnectionChange(PeerConnection.IceConnectionState.DISCONNECTED)
        peer.onIceConnectionChange(PeerConnection.IceConnectionState.FAILED)
        assertFalse(connected.isShowing)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(peer.peerConnection.disposed)
        val reconnect = awaitDialog(string(R.string.reconnect))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(string(R.string.reconnect), notificationText())

        val connecting = shown(string(R.string.connecting))
        press(reconnect, AlertDialog.BUTTON_POSITIVE)
        // Pressing reconnect shows one more connecting dialog and repeats the whole request to the
        // same receiver.
        assertEquals(connecting + 1, shown(string(R.string.connecting)))
        receivers[0].awaitEvent("connectRequest", 2)
        receivers[0].awaitEvent("clientConnectionDetails", 2)
    }

    @Test
    fun j12_receiverClosingEndsTheStream() {
        val connected = stream()
        // The receiver closing its websocket is enough to end the stream.
        receivers[0].closeWebsocket()
        waitFor("stream closed") { !connected.isShowing && peer.peerConnection.disposed }
    }

    @Test
    fun j13_connectionFailureShowsErrorAndCloses() {
        launch()
        val receiver = receiver()
        connectWithCode("127.0.0.1")
        receiver.awaitEvent("clientConnectionDetails")
        receiver.send("connectionFailure")
        awaitDialog(string(R.string.connectionerror))
        receiver.awaitEvent("closeConnection")
    }

    @Test
    fun j14_refreshRequestShowsToast() {
        launch()
        val receiver = receiver()
        connectWithCode("127.0.0.1")
        receiver.awaitEvent("clientConnectionDetails")
        // fullscreen is sent as the string false.
        receiver.send("requestRefreshAndroid", JSONObject().put("fullscreen", "false"))
        waitFor("toast") { ShadowToast.getLatestToast() != null }
    }

    @Test
    fun j15_closingTheAppClearsAndStopsEverything() {
        launch()
        waitFor("websocket server") { runCatching { Socket(ReflectHelper.getIpAddress(), 8082).close() }.isSuccess }
        val browse = activity.browseDisposable!!
        controller!!.pause().stop().destroy()
        controller = null

        assertTrue(browse.isDisposed)
        // Destroying the activity clears every shared instance.
        listOf(ReflectSocketConnection.instance, ReflectPeerConnection.instance, ReflectDialogs.instance,
                ReflectNotifications.instance).forEach { assertNull(it) }
        // ConnectException shows that nothing accepts on 8082 any more, so the websocket server
        // has stopped.
        assertTrue(runCatching { Socket(ReflectHelper.getIpAddress(), 8082).close() }.exceptionOrNull() is ConnectException)
    }
}
