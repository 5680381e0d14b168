/*
 * Ends a suspended wait for a transaction configuration reply with the outcome of an SDK version
 * check. It wraps the resolved status code in a TransactionConfigResponseMessage and resumes the
 * held continuation.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class TransactionConfigVersionCheckHandler(
        private val continuation: CancellableContinuation<TransactionConfigResponseMessage>
): (KiCSdkVersionResponseMessage?) -> Unit {

    override operator fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
        // Only an active continuation is resumed; once it has completed or been cancelled, the
        // call just logs.
        if (continuation.isActive) {
            // The message may be null, and ConnectorParseError is the fallback code passed to
            // resolveStatusOrTo.
            val statusCode = kicSdkVersionResponseMessage.resolveStatusOrTo(ConnectorStatus.ConnectorParseError.code)

            continuation.resume(
                TransactionConfigResponseMessage(statusCode)
            )

        } else {
            ConnectorLog.e(
                "SDK_CONNECTOR",
                "sendTransactionConfigMessageAndWait :: onVersionCheckResponseReceived :: continuation already resumed"
            )
        }
    }
}
