/*
 * Completes a suspended wait for a transaction configuration reply. When it is invoked with the
 * kernel's reply bundle, it parses the bundle and resumes the held continuation with the result.
 * As a function object, it can be passed wherever a Bundle callback is expected.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class TransactionConfigBundleHandler(
        private val continuation: CancellableContinuation<TransactionConfigResponseMessage>
): (Bundle) -> Unit {
    override operator fun invoke(transactionConfigResponseMessageBundle: Bundle) {
        ConnectorLog.v(
                "SDK_CONNECTOR",
                "sendTransactionConfigMessageAndWait :: Received transactionConfigResponseMessageBundle"
        )
        // Guards against resuming a completed or cancelled continuation, so a late or duplicate
        // reply is only logged.
        if (continuation.isActive) {
            // A parse that yields null becomes a response carrying ConnectorParseError, so the
            // waiter always receives a message.
            val transactionConfigResponseMessage =
                    KernelMessageParser.parseTransactionConfigResponseMessage(
                            transactionConfigResponseMessageBundle
                    ) ?: TransactionConfigResponseMessage(ConnectorStatus.ConnectorParseError.code)
            continuation.resume(
                    transactionConfigResponseMessage
            )
        } else {
            ConnectorLog.e(
                        "SDK_CONNECTOR",
                        "sendTransactionConfigMessageAndWait :: continuation already resumed"
                )
            }
    }
}
