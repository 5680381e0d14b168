/*
 * Connects the callback-based IPC reply for an exit-foreground request to a suspended coroutine.
 * The instance is passed as a (Bundle) -> Unit callback, and invoking it resumes the captured
 * continuation with a SetForegroundServiceResponseMessage.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.SetForegroundServiceResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * IPC callback for exitForegroundService responses.
 *
 * Parses the kernel message and resumes the suspending call with the parsed
 * response.
 */
internal class ExitForegroundResponseHandler(
    private val continuation: CancellableContinuation<SetForegroundServiceResponseMessage>,
) : (Bundle) -> Unit {

    override fun invoke(responseBundle: Bundle) {
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "sendExitForegroundServiceRequestAndWait :: Received response"
        )
        // Resuming an already-resumed continuation throws, and a cancelled one ignores the value,
        // so a late or repeated reply is only logged.
        if (continuation.isActive) {
            // If the parser cannot read the Bundle, the caller is still resumed with the
            // ConnectorParseError code instead of being left suspended.
            val resp = KernelMessageParser.parseExitForegroundServiceResponseMessage(responseBundle)
                ?: SetForegroundServiceResponseMessage(
                    statusCode = ConnectorStatus.ConnectorParseError.code,
                    statusMessage = "Failed to parse response"
                )
            continuation.resume(resp)
        } else {
            ConnectorLog.e(
                "SDK_CONNECTOR",
                "sendExitForegroundServiceRequestAndWait :: continuation already resumed"
            )
        }
    }
}
