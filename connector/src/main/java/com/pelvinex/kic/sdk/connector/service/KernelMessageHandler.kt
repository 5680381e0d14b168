package com.pelvinex.kic.sdk.connector.service

import android.app.ActivityOptions
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

/**
 * A handler for messages received from the Kernel Service.
 *
 * This class is responsible for handling different types of messages from the Kernel Service,
 * such as API responses, version information, and launching PendingIntents for activity starts.
 * It uses callbacks to notify other parts of the connector when certain messages are received.
 *
 * @property onVersionCheckResponseReceived Callback invoked when a KiCSdkVersionResponseMessage is received.
 * @property onApiResponseReceived Callback invoked when a response from a Kernel API call is received.
 */
class KernelMessageHandler(
    val onVersionCheckResponseReceived: (KiCSdkVersionResponseMessage?) -> Unit,
    val onApiResponseReceived: (Bundle) -> Unit,
    looper: Looper
) : Handler(looper) {

    /**
     * Message codes are checked in order. Only the clean-app-data, version-check and
     * pending-intent codes are handled here; every other code goes to onApiResponseReceived.
     */
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "KernelMessageHandler :: handleMessage :: Operation :: " + msg.what + " Data :: " + msg.data + " "
        )
        // Clean-app-data responses are only logged. Checking this code first keeps them away from
        // onApiResponseReceived.
        if (msg.what == MESSAGE.CLEAN_APP_DATA_RESPONSE.code) {
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "KernelMessageHandler :: handleMessage :: Operation :: " + msg.what + " Data :: " + msg.data + " "
            )
        } else if (msg.what == MESSAGE.VERSION_CHECK_RESPONSE.code) {
            ConnectorLog.w("SDK_CONNECTOR", "kernelMessageHandler :: Received VersionCheckResponse")
            val messageBundle = msg.data
            val kiCSdkVersionResponseMessage: KiCSdkVersionResponseMessage? =
                KernelMessageParser.parseKiCSdkVersionResponseMessage(messageBundle)
            // The callback receives the parser result unchanged, including null.
            onVersionCheckResponseReceived(kiCSdkVersionResponseMessage)
        }
        // Launching pendingIntent
        else if (msg.what == MESSAGE.PENDING_INTENT_RESPONSE.code) {
            val messageBundle = msg.data
            val pendingIntent = KernelMessageParser.parsePendingIntentForActivityStartRequestMessage(messageBundle)
            // If no PendingIntent can be parsed from the bundle, the message is dropped with no
            // callback and no error.
            if (pendingIntent != null) {
                // Redirect from the SDK to the Kernel Service
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Android 14+ requires explicitly allowing the background activity start
                    val options = ActivityOptions.makeBasic()
                    options.setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                    )

                    pendingIntent.send(options.toBundle())
                } else {
                    pendingIntent.send()
                }
            }
        } else {
            // Any code not matched above, including unknown ones, ends up here, so
            // onApiResponseReceived must accept bundles it does not recognise.
            val messageBundle = msg.data
            onApiResponseReceived(messageBundle)
        }
    }
}
