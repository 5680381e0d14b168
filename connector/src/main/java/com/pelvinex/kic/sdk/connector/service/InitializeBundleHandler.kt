/*
 * Turns the kernel's initialize reply bundle into the outcome of a suspended initialize call.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class InitializeBundleHandler(
    private val continuation: Continuation<InitializeResponseMessage>,
) : (Bundle) -> Unit {
    override fun invoke(initializeResponseMessageBundle: Bundle) {
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "initializeAndWait :: Received initializeResponseMessageBundle",
        )

        val initMessage =
            KernelMessageParser.parseInitializeResponseMessage(initializeResponseMessageBundle)

        // A non-null errorMessage, even an empty one, fails the waiting coroutine with
        // KiCSdkException at its suspension point. Only a null errorMessage lets the parsed
        // message through as the result.
        if (initMessage.errorMessage != null) {
            continuation.resumeWithException(KiCSdkException(initMessage.errorMessage))
        } else {
            continuation.resume(initMessage)
        }
    }
}
