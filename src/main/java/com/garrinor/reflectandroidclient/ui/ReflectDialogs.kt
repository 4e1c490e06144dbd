/*
 * Builds the AlertDialogs of a connection: confirming a discovered receiver or typing a code,
 * connecting, errors, pincode, reconnect, and the connected state with pause and disconnect.
 * connect stores the chosen name and address, shows the connecting dialog and hands the address to
 * ReflectSocketConnection.instance. connectingAlert and connectedAlert hold the open dialog of
 * each kind, so a show replaces it and a hide dismisses it. One shared instance lives in the
 * companion from createInstance until clearInstance.
 */
package com.garrinor.reflectandroidclient.ui

import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import com.garrinor.reflectandroidclient.R
import com.garrinor.reflectandroidclient.ReflectActivity
import com.garrinor.reflectandroidclient.sockets.ReflectSocketConnection
import com.garrinor.reflectandroidclient.webrtc.ReflectPeerConnection
import com.github.druk.rx2dnssd.BonjourService

/**
 * Every dialog of a connection. Callers may be on the websocket or WebRTC threads, so each dialog
 * is shown and hidden on the UI thread.
 */
class ReflectDialogs(val reflectActivity: ReflectActivity, private val logTag: String?) {

    /**
     * Set by connect; deviceName is the name the connected dialog shows.
     */
    var deviceName: String? = null
    var connectWithName: String? = null
    var connectWithIp: String? = null
    var reconnectAlert: AlertDialog? = null
    private var connectingAlert: AlertDialog? = null
    private var connectedAlert: AlertDialog? = null

    fun showConnectToDialog(bonjourService: BonjourService) {
        reflectActivity.runOnUiThread {
            AlertDialog.Builder(reflectActivity)
                    .setTitle(reflectActivity.getString(R.string.app_name))
                    .setMessage(reflectActivity.getString(R.string.connect_to) + " " + bonjourService.serviceName + "?")
                    .setPositiveButton(reflectActivity.getString(R.string.ok)) { _, _ ->
                        connect(bonjourService.serviceName, bonjourService.inet4Address?.hostAddress)
                    }
                    .setNegativeButton(reflectActivity.getString(R.string.cancel), null)
                    .show()
        }
    }

    /**
     * The code shown on a receiver is its address.
     */
    fun showCodeConnectDialog() {
        reflectActivity.runOnUiThread {
            val promptView = LayoutInflater.from(reflectActivity).inflate(R.layout.reflect_dialog_code, null)
            val code = promptView.findViewById<EditText>(R.id.codeInput)
            AlertDialog.Builder(reflectActivity)
                    .setView(promptView)
                    .setTitle(reflectActivity.getString(R.string.app_name))
                    .setMessage(reflectActivity.getString(R.string.code))
                    .setPositiveButton(reflectActivity.getString(R.string.ok)) { _, _ ->
                        val typedCode = code.text.toString().trim()
                        connect(typedCode, typedCode)
                    }
                    .setNegativeButton(reflectActivity.getString(R.string.cancel), null)
                    .show()
        }
    }

    /**
     * The fields are set before the request goes out, so code reacting to the receiver sees this
     * target.
     */
    private fun connect(name: String?, ip: String?) {
        deviceName = name
        connectWithName = name
        connectWithIp = ip
        showConnectingDialog()
        if (ip != null) {
            ReflectSocketConnection.instance?.connectToSocket(name, ip)
        }
    }

    fun showConnectingDialog() {
        reflectActivity.runOnUiThread {
            // An older connecting dialog is dismissed before its reference is replaced; otherwise
            // it would stay on screen with nothing able to hide it.
            connectingAlert?.dismiss()
            connectingAlert = AlertDialog.Builder(reflectActivity)
                    .setTitle(reflectActivity.getString(R.string.app_name))
                    .setMessage(reflectActivity.getString(R.string.connecting))
                    .show()
        }
    }

    fun hideConnectingDialog() {
        reflectActivity.runOnUiThread {
            connectingAlert?.dismiss()
            // Cleared so a second hide does nothing.
            connectingAlert = null
        }
    }

    fun showErrorDialog(message: String?) {
        reflectActivity.runOnUiThread {
            AlertDialog.Builder(reflectActivity)
                    .setTitle(reflectActivity.getString(R.string.app_name))
                    .setMessage(message)
                    .setPositiveButton(reflectActivity.getString(R.string.ok), null)
                    .show()
        }
    }

    fun showPincodeDialog() {
        reflectActivity.runOnUiThread(PincodeDialogRunnable(this))
    }

    fun showReconnectDialog() {
        reflectActivity.runOnUiThread(ReconnectDialogRunnable(this))
    }

    /**
     * The pause button stays open and follows the state that setPaused returns; disconnect tells
     * the receiver and marks the close as the user's, so no reconnect is offered.
     */
    fun showConnectedDialog() {
        reflectActivity.runOnUiThread {
            // Created rather than shown, so the positive button's listener can be attached once
            // the dialog is shown; it is not cancelable, so only its buttons close it.
            val alert = AlertDialog.Builder(reflectActivity)
                    .setTitle(reflectActivity.getString(R.string.app_name))
                    .setMessage(reflectActivity.getString(R.string.connected) + " " + deviceName)
                    .setCancelable(false)
                    .setPositiveButton(reflectActivity.getString(R.string.pause), null)
                    .setNegativeButton(reflectActivity.getString(R.string.disconnect)) { _, _ ->
                        ReflectPeerConnection.instance?.userClosed = true
                        // userClosed is set before the close event is sent, so it is already true
                        // when the connection ends.
                        reflectActivity.reflectWebsocketServer?.sendCloseConnection()
                    }
                    .create()
            alert.setOnShowListener {
                // Replacing the button's own listener after show bypasses AlertDialog's
                // dismiss-on-click; when no peer connection exists, the click does nothing.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { button ->
                    val paused = ReflectPeerConnection.instance?.setPaused() ?: return@setOnClickListener
                    (button as Button).text = reflectActivity.getString(if (paused) R.string.resume else R.string.pause)
                }
            }
            // Kept so hideConnectedDialog can dismiss it from any thread.
            connectedAlert = alert
            alert.show()
        }
    }

    fun hideConnectedDialog() {
        reflectActivity.runOnUiThread {
            connectedAlert?.dismiss()
            connectedAlert = null
        }
    }

    companion object {

        var instance: ReflectDialogs? = null

        /**
         * Only the first call builds an instance; later calls keep the first activity until
         * clearInstance.
         */
        fun createInstance(reflectActivity: ReflectActivity, logTag: String?) {
            if (instance == null) {
                instance = ReflectDialogs(reflectActivity, logTag)
            }
        }

        fun clearInstance() {
            instance = null
        }
    }
}
