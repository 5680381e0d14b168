/*
 * Handles the kernel's start-up reply bundle away from the calling thread and records success in
 * KiCThinClientImpl.mIsStartUpSdkCalled.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object StartUpSdkBundleHandler : (Bundle) -> Unit {
    override fun invoke(startUpSdkResponseMessageBundle: Bundle) {
        // Each call launches a new coroutine on Dispatchers.IO in a fresh scope, so invoke returns
        // at once and the flag is set later.
        CoroutineScope(Dispatchers.IO).launch {
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "handleStartUpSdkMessage :: Received startUpSdkResponseMessageBundle",
            )
            val startUpSdkResponseMessage =
                KernelMessageParser.parseStartUpSdkResponseMessage(startUpSdkResponseMessageBundle)
            // Only a parsed message with a null statusCode counts as success, and a non-null
            // statusCode is only logged. A null parse result also makes the safe call yield null,
            // so it too sets the flag.
            if (startUpSdkResponseMessage?.statusCode != null) {
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "startUpSdk Failed with status : ${startUpSdkResponseMessage?.statusCode}",
                )
            } else {
                KiCThinClientImpl.mIsStartUpSdkCalled = true
            }
        }
    }
}
