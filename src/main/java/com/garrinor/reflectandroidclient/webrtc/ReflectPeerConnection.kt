/*
 * Streams the device screen to a remote peer over WebRTC, and sends its signalling through a
 * ReflectWebsocketServer. The init block builds one EGL context and one PeerConnectionFactory.
 * selectVideoSource checks the screen-capture permission and announces a stream,
 * createNewPeerConnection creates a connection and sends an offer, and setAnswer applies each
 * remote answer. The first answer sets up capture and adds the stream, which leads to a second
 * offer; the answer to that offer shows the connected state. An ICE disconnect or failure closes
 * the connection and the socket, and may prompt a reconnect.
 */
package com.garrinor.reflectandroidclient.webrtc

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.garrinor.reflectandroidclient.R
import com.garrinor.reflectandroidclient.ReflectActivity
import com.garrinor.reflectandroidclient.helpers.ReflectHelper
import com.garrinor.reflectandroidclient.sockets.ReflectSocketConnection
import com.garrinor.reflectandroidclient.sockets.ReflectWebsocketServer
import com.garrinor.reflectandroidclient.ui.ReflectDialogs
import com.garrinor.reflectandroidclient.ui.ReflectNotifications

import java.net.InetSocketAddress
import java.util.LinkedList

import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Acts as its own PeerConnection.Observer, so each connection made in createNewPeerConnection
 * reports candidates, ICE state and renegotiation back to this object.
 */
class ReflectPeerConnection(private val reflectActivity: ReflectActivity?, private val logTag: String?) : PeerConnection.Observer {

    /**
     * Capture size last passed to startCapture, with the sides swapped when the device is in
     * portrait; both stay 0 until an answer sets up capture.
     */
    private var width = 0
    private var height = 0
    private val frameRate = 30
    /**
     * Stays false until the first answer of a connection has been applied, and chooses which
     * branch onSetSuccess in setAnswer takes.
     */
    private var retry = false
    private val iceServers = LinkedList<PeerConnection.IceServer>()
    /**
     * Set by selectVideoSource; the !! uses in createOffer and onIceCandidate throw if it was
     * never set.
     */
    private var reflectWebsocketServer: ReflectWebsocketServer? = null
    /**
     * Non-null only while this object owns a screen capture; closePeerConnection uses it to decide
     * whether the video source and texture helper must be disposed too.
     */
    var videoCapturer: VideoCapturer? = null
    private lateinit var mediaStream: MediaStream
    lateinit var peerConnection: PeerConnection
    /**
     * setPaused reads this lateinit, so calling it before capture was set up throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var videoTrack: VideoTrack
    private lateinit var videoSource: VideoSource
    private lateinit var surfaceTextureHelper: SurfaceTextureHelper
    /**
     * Keeps closePeerConnection from disposing the same connection twice when both the ICE
     * callback and a user close reach it.
     */
    private var peerConnectionOpen = false
    /**
     * Assigned in init; the decoder, the encoder and the capture SurfaceTextureHelper all share
     * this one context.
     */
    var eglContext: EglBase.Context?
    var userClosed: Boolean = false
    private var streamPaused: Boolean = false
    private lateinit var peerConnectionFactory: PeerConnectionFactory
    private var remoteHost : InetSocketAddress? = null


    /**
     * Does nothing when selectVideoSource has never stored a socket.
     */
    fun retrySelectVideoSource() {
        reflectWebsocketServer?.let {
            selectVideoSource(it)
        }
    }

    fun stopSelectVideoSource() {
        reflectWebsocketServer?.sendCloseConnection()
    }

    /**
     * The socket is stored before the permission check, so retrySelectVideoSource can reuse it
     * after a denial.
     */
    fun selectVideoSource(reflectWebsocketServer: ReflectWebsocketServer?) {
        this.reflectWebsocketServer = reflectWebsocketServer

        if (reflectActivity!!.screenCapturerPermissionResultCode == Activity.RESULT_OK) {
            Log.e(logTag, "capture permission granted peerconnection")
            this.reflectWebsocketServer!!.sendStreamAvailable()
        }
        else{
            Log.e(logTag, "capture permission denied peerconnection")

            ReflectDialogs.instance?.hideConnectingDialog()
            ReflectDialogs.instance?.showErrorDialog(reflectActivity.getString(R.string.permission))
            // Posted to the main looper 3000 ms later, so the new permission request follows the
            // error dialog instead of replacing it at once.
            Handler(Looper.getMainLooper()).postDelayed({
                reflectActivity.askForPermissions(true)
            },3000)

        }
    }

    /**
     * Toggles the pause state: the first call disables the track and returns true, the next call
     * enables it and returns false. The track stays attached to the connection.
     */
    fun setPaused(): Boolean {
        streamPaused = !streamPaused
        videoTrack.setEnabled(!streamPaused)
        return streamPaused
    }
    /**
     * Sends a broadcast with a fixed action through the activity, with no extras attached.
     */
    fun requestRefreshAndroid(fullscreen: Boolean) {
        val intent = Intent("com.garrinor.reflectclientandroid.showToast")
        reflectActivity!!.sendBroadcast(intent)

    }
    /**
     * Resetting retry makes the next answer go through capture setup again. Capture, if this
     * connection set it up, is stopped before it is disposed, and the peer connection is disposed
     * last, once only.
     */
    fun closePeerConnection() {
        retry = false
        // Also returns when no connection was ever created, so the lateinit peerConnection is
        // never read in that case.
        if (!peerConnectionOpen) return
        peerConnectionOpen = false
        try {
            videoCapturer?.let {
                it.stopCapture()
                it.dispose()
                // The source and the helper are created together with the capturer in setAnswer,
                // so they are disposed only in this branch.
                videoSource.dispose()
                surfaceTextureHelper.dispose()
            }
            videoCapturer = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        peerConnection.dispose()
    }
    fun createNewPeerConnection(remoteHost: InetSocketAddress?) {
        this.remoteHost = remoteHost
        // Each call replaces the previous connection with a new one from the shared factory. The
        // !! throws if the factory returns null.
        peerConnection = peerConnectionFactory.createPeerConnection(iceServers, this)!!
        peerConnectionOpen = true
        createOffer()
    }
    /**
     * Asks for an offer that receives both audio and video. The same observer object is passed to
     * setLocalDescription, so its empty set callbacks get that result. Failures end in the empty
     * callbacks with no log.
     */
    private fun createOffer() {
        val mediaConstraints = MediaConstraints()
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))

        peerConnection.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                ReflectPeerConnection.sessionDescription = sessionDescription!!

                peerConnection.setLocalDescription(this, ReflectPeerConnection.sessionDescription)
                // The offer text is sent right after setLocalDescription is called, without
                // waiting for onSetSuccess.
                reflectWebsocketServer!!.sendOffer(ReflectPeerConnection.sessionDescription!!.description)


            }
            override fun onCreateFailure(s: String?) {}
            override fun onSetSuccess() {}
            override fun onSetFailure(s: String?) {}
        }, mediaConstraints)
    }

    /**
     * All follow-up work runs in onSetSuccess; a failed set reaches only the empty onSetFailure.
     */
    fun setAnswer(desc: SessionDescription?) {
        peerConnection.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(sessionDescription: SessionDescription) {}
            // The first answer (retry false) starts screen capture and adds the stream, whose
            // onRenegotiationNeeded sends a second offer; without capture the offer is sent here.
            // The answer to that offer takes the else branch and reports the connection as
            // established. closePeerConnection resets retry, so the next connection
            // goes through capture setup again.
            override fun onCreateFailure(s: String) {}
            override fun onSetFailure(s: String) {}
            override fun onSetSuccess() {
                Log.e(logTag, "Answer set")
                if (!retry) {
                    retry = true
                    ReflectDialogs.instance?.hideConnectingDialog()

                    if(reflectActivity!!.screenCapturerPermissionResultCode == Activity.RESULT_OK) {

                        // Built from the permission result Intent held by the activity. The
                        // MediaProjection callback is empty, so a projection stopped from outside
                        // is not handled here.
                        videoCapturer = ScreenCapturerAndroid(reflectActivity.screenCapturerPermissionResultData,
                                object : MediaProjection.Callback() {
                                    override fun onStop() {}
                                })

                        surfaceTextureHelper = SurfaceTextureHelper.create("ScreenCaptureThread", eglContext)
                        // The true argument marks the source as a screencast.
                        videoSource = peerConnectionFactory.createVideoSource(true)

                        videoCapturer!!.initialize(surfaceTextureHelper, reflectActivity.applicationContext, videoSource.capturerObserver)

                        var screenSize = ReflectHelper.getScreenSize(reflectActivity)!!


                        // Example: when getScreenSize returns 1080 by 2340 and the orientation is
                        // portrait, capture starts at 2340 by 1080 and 30 fps. These locals shadow
                        // the fields until they are copied into them below.
                        var width = screenSize.x
                        var height = screenSize.y
                        val orientation = reflectActivity.resources.configuration.orientation
                        // Capture in landscape dimensions when the device is held upright
                        if (orientation == Configuration.ORIENTATION_PORTRAIT){
                            width = screenSize.y
                            height = screenSize.x
                        }
                        this@ReflectPeerConnection.width = width
                        this@ReflectPeerConnection.height = height
                        videoCapturer!!.startCapture(this@ReflectPeerConnection.width, this@ReflectPeerConnection.height, frameRate)

                        videoTrack = peerConnectionFactory.createVideoTrack("screen", videoSource)
                        videoTrack.setEnabled(true)
                        mediaStream = peerConnectionFactory.createLocalMediaStream("screen")
                        mediaStream.addTrack(videoTrack)
                        peerConnection.addStream(mediaStream)

                    } else {
                        createOffer()
                    }
                } else {
                    // Second answer: shows the connected dialog and sends the app to the back. A
                    // second later it shows a notification, but only if the dialogs hold a device
                    // name.
                    ReflectDialogs.instance?.showConnectedDialog()
                    reflectActivity!!.sendAppToBack()

                    Handler(Looper.getMainLooper()).postDelayed({
                        var deviceName = ReflectDialogs.instance?.deviceName
                        if (deviceName != null) {
                            ReflectNotifications.instance?.showNotification(deviceName)
                        }
                    }, 1000)

                }
            }
        }, desc)
    }
    /**
     * Only creates a new offer on the current connection; no ICE-restart constraint is added.
     */
    fun restartIce() {
        createOffer()
    }
    override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
        Log.e(logTag, "onIceConnectionChange:" + iceConnectionState + " userClosed:" + userClosed)
        // Only DISCONNECTED and FAILED lead to a teardown; every other state is only logged.
        if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED || iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
            ReflectDialogs.instance?.hideConnectedDialog()
            // Not disposed inside its own callback on the signalling thread, where it would block.
            Handler(Looper.getMainLooper()).post { closePeerConnection() }
            // The socket thread is closed at once, while the peer connection waits for its post on
            // the main looper.
            ReflectSocketConnection.instance?.closeSocketThread()
            // A disconnect the user did not start shows the reconnect dialog now and the reconnect
            // notification a second later. Otherwise the flag is only cleared, so it covers one
            // disconnect.
            if(!userClosed) {
                Handler(Looper.getMainLooper()).postDelayed({
                    ReflectNotifications.instance?.showReconnectNotification()
                }, 1000)
                ReflectDialogs.instance?.showReconnectDialog()
            } else {
              userClosed = false
            }
        }
    }

    override fun onIceCandidate(iceCandidate: IceCandidate?) {
        // Forwards each local candidate to the socket as it is gathered. It throws if the socket
        // was never set or the candidate is null.
        reflectWebsocketServer!!.sendIceCandidate(iceCandidate!!)
    }

    override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) {}
    override fun onIceConnectionReceivingChange(b: Boolean) {}
    override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState?) {}
    override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>?) {}
    override fun onAddStream(mediaStream: MediaStream?) {}
    override fun onRemoveStream(mediaStream: MediaStream?) {}
    override fun onDataChannel(dataChannel: DataChannel?) {}
    /**
     * Fires after addStream in setAnswer, and the offer it sends brings the answer that reaches
     * the connected branch.
     */
    override fun onRenegotiationNeeded() {
        createOffer()
    }
    override fun onAddTrack(rtpReceiver: RtpReceiver?, mediaStreams: Array<MediaStream>?) {}

    /**
     * createInstance builds an object only while instance is null, so later calls keep the first
     * activity and log tag. clearInstance drops the reference without closing the connection.
     * sessionDescription holds the last offer created by any instance.
     */
    companion object {
        var instance: ReflectPeerConnection? = null
        var sessionDescription: SessionDescription? = null
        fun createInstance(reflectActivity: ReflectActivity?, logTag: String?) {
            if (instance == null) {
                instance = ReflectPeerConnection(reflectActivity, logTag)
            }
        }

        fun clearInstance() {
            instance = null
        }
    }
    init {

        // Must run before PeerConnectionFactory.builder. The !! throws when the object is
        // constructed with a null activity.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(reflectActivity!!.applicationContext)
                .setEnableInternalTracer(false)
                .createInitializationOptions())
        // The EglBase itself is not stored; only its context is kept and shared.
        val eglBase = EglBase.create()
        eglContext = eglBase.eglBaseContext
        val options = PeerConnectionFactory.Options()
        peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
                .setOptions(options)
                .createPeerConnectionFactory()

    }
}
