/*
 * Shows a prompt that offers to reconnect and stores it in dialogs.reconnectAlert, which the click
 * handlers use again. OK closes the prompt, shows the connecting dialog and reconnects to
 * connectWithName and connectWithIp through the shared ReflectSocketConnection instance. Cancel
 * only closes the prompt.
 */
package com.garrinor.reflectandroidclient.ui

import android.support.v7.app.AlertDialog

import com.garrinor.reflectandroidclient.R
import com.garrinor.reflectandroidclient.sockets.ReflectSocketConnection

/**
 * Builds the reconnection dialog.
 */
internal class ReconnectDialogRunnable(private val dialogs: ReflectDialogs) : Runnable {
    override fun run() {
        val builder = AlertDialog.Builder(dialogs.reflectActivity)
        builder.setTitle(dialogs.reflectActivity.getString(R.string.app_name))
        builder.setMessage(dialogs.reflectActivity.getString(R.string.reconnect))
        builder.setCancelable(false)

        builder.setPositiveButton(dialogs.reflectActivity.getString(R.string.ok), null)

        builder.setNeutralButton(dialogs.reflectActivity.getString(R.string.cancel), null)

        dialogs.reconnectAlert = builder.create()

        // Button listeners are set after showing so that the dialog is not dismissed automatically
        dialogs.reconnectAlert!!.setOnShowListener {
            // The buttons exist only once the dialog is shown, so getButton is called inside the
            // show listener rather than before show().
            val button = dialogs.reconnectAlert!!.getButton(AlertDialog.BUTTON_POSITIVE)

            button.setOnClickListener {
                dialogs.reconnectAlert!!.dismiss()
                dialogs.showConnectingDialog()
                val address = dialogs.connectWithIp
                // If no address is stored, the connecting dialog stays up and no connection is
                // attempted. A null instance also skips the call.
                if (address != null) {
                    ReflectSocketConnection.instance?.connectToSocket(dialogs.connectWithName, address)
                }
            }

            val buttonNeutral = dialogs.reconnectAlert!!.getButton(AlertDialog.BUTTON_NEUTRAL)

            buttonNeutral.setOnClickListener {
                dialogs.reconnectAlert!!.dismiss()
            }
        }

        dialogs.reconnectAlert!!.show()
    }
}
