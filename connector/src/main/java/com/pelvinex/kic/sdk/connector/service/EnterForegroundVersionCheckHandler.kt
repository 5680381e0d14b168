/*
 * Acts as the version-check callback for an enter-foreground request. When the kernel's version
 * reply arrives, it ends the suspended call by resuming its continuation with a
 * SetForegroundServiceResponseMessage that carries a status taken from that reply.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.SetForegroundServiceResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Version check response handler for enterForegroundService.
 *
 * Resumes the waiting call with the status resolved from the version check response.
 */
internal class EnterForegroundVersionCheckHandler(
    private val continuation: CancellableContinuation<SetForegroundServiceResponseMessage>,
) : (KiCSdkVersionResponseMessage?) -> Unit {
    override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
        // Without this check, a second resume of the same continuation would throw, so a reply
        // that comes after the call has ended is only logged.
        if (continuation.isActive) {
            // The reply may be null, and resolveStatusOrTo gets the ConnectorParseError code as
            // its alternative status.
            val status = kicSdkVersionResponseMessage.resolveStatusOrTo(
                ConnectorStatus.ConnectorParseError.code
            )
            // The message text is always "Version check failed" whatever status was resolved, so
            // only statusCode tells results apart.
            continuation.resume(
                SetForegroundServiceResponseMessage(
                    statusCode = status,
                    statusMessage = "Version check failed"
                )
            )
        } else {
            ConnectorLog.e(
                "SDK_CONNECTOR",
                "sendEnterForegroundServiceRequestAndWait :: onVersionCheckResponseReceived :: continuation already resumed"
            )
        }
    }
}
