/*
 * Routes each message that arrives on the given looper from the kernel service to one of two
 * callbacks, chosen by its what code. A version check response is first parsed into a
 * KiCSdkVersionResponseMessage, and any other message is handed on as its raw data Bundle.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

/**
 * Message handler to handle incoming messages from KernelService
 */
internal class KernelMessageHandler(
    private val onVersionCheckResponseReceived: (KiCSdkVersionResponseMessage) -> Unit,
    private val onApiResponseReceived: (Bundle) -> Unit,
    looper: Looper
) : Handler(looper) {

    @Suppress("NestedBlockDepth")
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "KernelMessageHandler :: handleMessage :: Operation: ${msg.what} Data: ${msg.data} Handler: $this"
        )
        // Only this one code is parsed here. Every other code, including unknown ones, falls
        // through to the API response callback.
        if (msg.what == MESSAGE.VERSION_CHECK_RESPONSE.code) {
            ConnectorLog.w("SDK_CONNECTOR", "kernelMessageHandler :: Received VersionCheckResponse")
            val kicSdkVersionResponseMessage = KernelMessageParser.parseKiCSdkVersionResponseMessage(msg.data)
            onVersionCheckResponseReceived.invoke(kicSdkVersionResponseMessage)
        } else {
            onApiResponseReceived.invoke(msg.data)
        }
    }
}
