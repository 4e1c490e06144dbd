/*
 * Shows a pincode prompt for dialogs.deviceName and passes the user's answer to the activity's
 * websocket server. OK sends the typed text as the pincode, and Cancel sends a close-connection
 * request. Being a Runnable, it can be posted to run later.
 */
package com.garrinor.reflectandroidclient.ui

import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.EditText

import com.garrinor.reflectandroidclient.R

internal class PincodeDialogRunnable(private val dialogs: ReflectDialogs) : Runnable {
    override fun run() {
        val promptView = LayoutInflater.from(dialogs.reflectActivity).inflate(R.layout.reflect_dialog_pin, null)

        val pincode = promptView.findViewById<EditText>(R.id.pincodeInput)

        val builder = AlertDialog.Builder(dialogs.reflectActivity)
        builder.setView(promptView)
        builder.setTitle(dialogs.reflectActivity.getString(R.string.app_name))
        builder.setMessage(dialogs.reflectActivity.getString(R.string.pincode) + " " + dialogs.deviceName)
        // Back presses and outside taps cannot close the dialog, so it stays open until the user
        // presses OK or Cancel.
        builder.setCancelable(false)

        builder.setPositiveButton(dialogs.reflectActivity.getString(R.string.ok)) { dialog, _ ->
            dialog.dismiss()

            val reflectWebsocketServer = dialogs.reflectActivity.reflectWebsocketServer!!
            // The text is sent exactly as typed, and it is an empty string if nothing was entered.
            val pincodeFromInput = pincode.text.toString()
            reflectWebsocketServer.sendPincode(pincodeFromInput)
        }

        builder.setNegativeButton(dialogs.reflectActivity.getString(R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
            val reflectWebsocketServer = dialogs.reflectActivity.reflectWebsocketServer!!
            reflectWebsocketServer.sendCloseConnection()
        }
        builder.create().show()
    }
}
