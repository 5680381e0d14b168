/*
 * Handles the kernel's version-check response for a pending InitializeResponseMessage
 * continuation. It never resumes that continuation with a value; it only fails it with a
 * KiCSdkException whose message is the status from resolveStatusOrTo, given
 * InitializeStatus.Failed.code. If the continuation is no longer active, it just logs an error.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.InitializeStatus
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class InitializeVersionCheckHandler(
    private val continuation: CancellableContinuation<InitializeResponseMessage>
) : Function1<KiCSdkVersionResponseMessage?, Unit> {

    override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {

        // Resuming a continuation that was already resumed throws IllegalStateException, so a late
        // or duplicate response is only logged.
        if (continuation.isActive) {
            // The response may be null, and resolveStatusOrTo is called on the nullable value
            // directly. Its result becomes the exception message as a string.
            val statusCode = kicSdkVersionResponseMessage.resolveStatusOrTo(InitializeStatus.Failed.code)
            continuation.resumeWithException(
                exception = KiCSdkException(statusCode.toString())
            )
        } else {
            ConnectorLog.e(
                tag = "SDK_CONNECTOR",
                msg = "initializeAndWait :: onVersionCheckResponseReceived :: continuation already resumed"
            )
        }
    }
}
