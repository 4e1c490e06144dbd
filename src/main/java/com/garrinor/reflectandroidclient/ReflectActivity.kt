/*
 * Main screen of the client: it starts ReflectService, finds Reflect devices on the local network
 * over DNS-SD and lists them, runs a local websocket server on its own thread, creates the shared
 * singletons and asks for screen capture permission. onCreate builds the views and calls init,
 * which starts the server, creates the singletons and requests permission. onResume starts
 * discovery and onPause stops it and empties the list, with browseDisposable marking whether a
 * browse is live. The permission result is kept in publicly readable fields, and the retry flag
 * decides whether ReflectPeerConnection is told to retry or stop video source selection. onDestroy
 * clears the singletons, ends discovery and stops the server.
 */
package com.garrinor.reflectandroidclient

import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.TextView

import com.github.druk.rx2dnssd.BonjourService
import com.github.druk.rx2dnssd.Rx2Dnssd
import com.github.druk.rx2dnssd.Rx2DnssdEmbedded
import com.garrinor.reflectandroidclient.adapter.ReflectDevicesAdapter
import com.garrinor.reflectandroidclient.control.ReflectRemoteControl
import com.garrinor.reflectandroidclient.helpers.ReflectHelper
import com.garrinor.reflectandroidclient.sockets.ReflectSocketConnection
import com.garrinor.reflectandroidclient.sockets.ReflectWebsocketServer
import com.garrinor.reflectandroidclient.ui.ReflectDialogs
import com.garrinor.reflectandroidclient.ui.ReflectNotifications
import com.garrinor.reflectandroidclient.webrtc.ReflectPeerConnection

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.InetSocketAddress

class ReflectActivity : AppCompatActivity(), ReflectDevicesAdapter.DeviceClickListener {

    private val TAG = "ReflectAndroidClient"

    /**
     * DNS-SD service type that startDiscovery browses for in the "local." domain.
     */
    private val REFLECT_SERVICE_TYPE = "_prowisereflect._tcp."

    val appVersion = "1.1.0"

    /**
     * Port the local websocket server listens on
     */
    private val reflectWebsocketPort = 8082

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private val screenCapturerPermissionCode = 1
    /**
     * Written only by onActivityResult, and only on a grant, so it stays 0 until permission is
     * given.
     */
    var screenCapturerPermissionResultCode: Int = 0
        private set
    /**
     * The Intent returned with a granted capture request; null until a grant arrives.
     */
    var screenCapturerPermissionResultData: Intent? = null
        private set
    /**
     * Set by askForPermissions and read once in onActivityResult, which clears it after telling
     * ReflectPeerConnection the outcome.
     */
    private var retryPermission: Boolean = false

    /**
     * Thread that builds and starts the websocket server; stopWebSocketServer joins it before
     * stopping the server.
     */
    private var websocketServerThread: Thread? = null

    /**
     * Assigned on websocketServerThread rather than the main thread, so it can still be null just
     * after onCreate returns.
     */
    var reflectWebsocketServer: ReflectWebsocketServer? = null
        private set

    /**
     * Filled lazily by getTypeface and getTypefaceMedium, so each font file is loaded at most once
     * per activity.
     */
    private var typeface: Typeface? = null
    private var typefaceMedium: Typeface? = null

    internal lateinit var reflectDevicesList: RecyclerView
    internal lateinit var refreshLayout: SwipeRefreshLayout
    internal lateinit var reflectDevicesAdapter: ReflectDevicesAdapter
    internal lateinit var noDevices: TextView
    /**
     * Non-null while a browse subscription is held; onResume, onPause and the refresh listener
     * test it so that only one browse runs at a time.
     */
    internal var browseDisposable: Disposable? = null
    /**
     * Created in onCreate; startDiscovery dereferences it with !!, so discovery must not start
     * before onCreate.
     */
    private var rxDnssd: Rx2Dnssd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reflect_activity)
        val context = this
        val reflectServiceIntent = Intent(context, ReflectService::class.java)
        // From API 26 a service started this way must call startForeground soon afterwards, which
        // ReflectService does in its onCreate on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, reflectServiceIntent);
        } else {
            startService(reflectServiceIntent);
        }

        val appTitle = findViewById<TextView>(R.id.appname)
        appTitle.typeface = getTypeface()

        val codeText = findViewById<TextView>(R.id.connectWithCodeText)
        codeText.typeface = getTypefaceMedium()
        // ReflectDialogs.instance only exists once init() has run; until then the safe call makes
        // a click do nothing.
        codeText.setOnClickListener { ReflectDialogs.instance?.showCodeConnectDialog()  }

        val navLabel = findViewById<TextView>(R.id.listname)
        navLabel.typeface = getTypefaceMedium()

        noDevices = findViewById(R.id.nodevices)
        noDevices.typeface = getTypeface()
        rxDnssd = Rx2DnssdEmbedded(context)

        reflectDevicesAdapter = ReflectDevicesAdapter(context, this)

        reflectDevicesList = findViewById(R.id.reflectDevicesList)
        reflectDevicesList.layoutManager = LinearLayoutManager(context)
        reflectDevicesList.adapter = reflectDevicesAdapter

        refreshLayout = findViewById(R.id.refreshLayout)
        refreshLayout.setColorSchemeColors(
                ContextCompat.getColor(applicationContext, R.color.garrinor_central_background),
                ContextCompat.getColor(applicationContext, R.color.garrinor_central),
                ContextCompat.getColor(applicationContext, R.color.garrinor_central_background),
                ContextCompat.getColor(applicationContext, R.color.garrinor_central)
        )
        // A pull-to-refresh shows the empty view, stops any running browse and empties the list.
        // After 1000 ms it restarts discovery, unless the activity is no longer resumed or a browse
        // has started since, then hides the spinner.
        refreshLayout.setOnRefreshListener {
            noDevices.setVisibility(View.VISIBLE)
            reflectDevicesList.setVisibility(View.INVISIBLE)
            if (browseDisposable != null) {
                stopDiscovery()
                reflectDevicesAdapter.clear()
            }
            Handler().postDelayed({
                if (browseDisposable == null && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    startDiscovery()
                }
                refreshLayout.setRefreshing(false)
            }, 1000)
        }

        // Runs last, after every view and the adapter exist.
        init()
    }


    override fun onResume() {
        super.onResume()
        // Skips the start if a browse is already live, for example one restarted by the refresh
        // listener.
        if (browseDisposable == null) {
            startDiscovery()
        }
    }

    override fun onPause() {
        super.onPause()
        if (browseDisposable != null) {
            stopDiscovery()
            // Emptied so that devices from an earlier browse do not stay listed; live ones are
            // added again by the next browse.
            reflectDevicesAdapter.clear()
        }
    }

    internal fun startDiscovery() {
        Log.i("TAG", "start browse")
        // Each found service is resolved and then has its records queried before it reaches the
        // subscriber.
        val browse = rxDnssd!!.browse(REFLECT_SERVICE_TYPE, "local.")
        val resolve = browse.compose<BonjourService>(rxDnssd!!.resolve())
        val queryRecords = resolve.compose<BonjourService>(rxDnssd!!.queryRecords())

        // Network work runs on the io scheduler, while results come back on the main thread
        // because they touch the adapter and views.
        browseDisposable = queryRecords
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bonjourService ->

                    if (!refreshLayout.isRefreshing) {
                        noDevices.visibility = View.GONE
                        reflectDevicesList.visibility = View.VISIBLE
                    }

                    Log.d(TAG, bonjourService.toString())
                    // Lost services are only logged here and not removed; the list is emptied only
                    // by onPause or a refresh.
                    if (!bonjourService.isLost) {
                        reflectDevicesAdapter.add(bonjourService)
                    }
                }) { throwable -> Log.e(TAG, "error", throwable) }

    }

    internal fun stopDiscovery() {
        Log.d("TAG", "Stop browsing")
        // Disposing cancels the whole browse, resolve and query chain, and nulling the field lets
        // the next startDiscovery run.
        browseDisposable?.dispose()
        browseDisposable = null
    }

    override fun onClicked(bonjourService: BonjourService?) {
        // A null service from the adapter is ignored.
        if (bonjourService != null) {
            ReflectDialogs.instance?.showConnectToDialog(bonjourService)
        }
    }

    /**
     * Initialize
     */
    private fun init() {
        //Start the local websocket server
        startWebSocketServer()

        //Initialize singleton classes
        ReflectSocketConnection.createInstance(this, TAG)
        // Each singleton is given this activity and TAG.
        ReflectPeerConnection.createInstance(this, TAG)
        ReflectDialogs.createInstance(this, TAG)
        ReflectNotifications.createInstance(this, TAG)
        ReflectRemoteControl.createInstance(this, TAG)

        // false marks the first request, so a result is only stored and ReflectPeerConnection is
        // not notified.
        askForPermissions(false)

    }

    /**
     * Start websocket server
     */
    private fun startWebSocketServer() {
        websocketServerThread = Thread {

            // Built inside the thread, so looking up the IP address and constructing the server
            // both happen off the main thread; it binds to that address on port 8082.
            reflectWebsocketServer = ReflectWebsocketServer(
                    InetSocketAddress(ReflectHelper.getIpAddress(), reflectWebsocketPort),
                    this@ReflectActivity,
                    TAG
            )

            try {
                // A failure to start is only printed, and the field keeps the unstarted server.
                reflectWebsocketServer!!.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        websocketServerThread!!.start()
    }

    /**
     * Ask for video capture permission
     */
    fun askForPermissions(retry: Boolean) {
        retryPermission = retry
        try {

            val mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // Opens the system capture consent screen; the answer comes back in onActivityResult
            // under request code 1.
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), screenCapturerPermissionCode)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    /**
     * Return regular typeface
     */
    private fun getTypeface(): Typeface? {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(assets, "ubuntu_light.ttf")
        }
        return typeface
    }

    /**
     * Return medium typeface
     */
    private fun getTypefaceMedium(): Typeface? {
        if (typefaceMedium == null) {
            typefaceMedium = Typeface.createFromAsset(assets, "ubuntu_medium.ttf")
        }
        return typefaceMedium
    }

    /**
     * Move the task to the background
     */
    fun sendAppToBack() {
        try {
            // true moves the task back even when this activity is not the task root.
            moveTaskToBack(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a granted result for this request is stored.
        if (requestCode == screenCapturerPermissionCode && resultCode == RESULT_OK) {
            Log.e(TAG, "capture permission granted")
            screenCapturerPermissionResultCode = resultCode
            screenCapturerPermissionResultData = data

            // Retry example: askForPermissions(true), the user grants, and the result arrives with
            // code 1 and RESULT_OK; the grant is stored, the flag reset and retrySelectVideoSource
            // called.
            if (retryPermission) {
                retryPermission = false;
                val peerConnection = ReflectPeerConnection.instance
                peerConnection?.retrySelectVideoSource()
            }

        } else {
            // A refused permission, or any other request code.
            Log.e(TAG, "capture permission denied")
            // On a refused retry, video source selection is stopped instead of retried.
            if (retryPermission) {
                retryPermission = false;
                val peerConnection = ReflectPeerConnection.instance
                peerConnection?.stopSelectVideoSource()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Singletons are cleared first, then discovery is disposed, then the server is stopped.
        cleanup()
        browseDisposable?.dispose()
        stopWebSocketServer()
    }

    private fun cleanup() {
        ReflectSocketConnection.clearInstance()
        ReflectPeerConnection.clearInstance()
        ReflectDialogs.clearInstance()
        ReflectNotifications.clearInstance()
    }


    private fun stopWebSocketServer() {
        try {
            // Waits for the server thread, so a server it has yet to build is stopped too.
            websocketServerThread?.join()
            if (reflectWebsocketServer != null) {
                Log.e(TAG, "closing websocket server:onDestroy")
                // The server is stopped before the thread is interrupted; by then the join has
                // already let the thread finish.
                reflectWebsocketServer!!.stop()
                if (websocketServerThread != null) {
                    websocketServerThread!!.interrupt()
                    websocketServerThread = null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
