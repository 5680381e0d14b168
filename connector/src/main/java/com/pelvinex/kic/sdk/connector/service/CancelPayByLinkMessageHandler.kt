/*
 * Parses a transaction reply bundle from the kernel and hands the result to a coroutine suspended
 * on a CancellableContinuation. Callers can pass the handler wherever a plain (Bundle) -> Unit
 * callback is expected. Only a reply that arrives while the continuation is still active is
 * delivered. Any later reply, or one arriving after cancellation, is only logged.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

private const val TAG = "SDK_CONNECTOR"

internal class CancelPayByLinkMessageHandler(
    private val continuation: CancellableContinuation<TransactionResponseMessage?>
) :
    (Bundle) -> Unit {
    override fun invoke(transactionResponseMessageBundle: Bundle) {
        ConnectorLog.v(TAG, "sendCancelPayByLinkMessageAndWait :: Received transactionResponseMessageBundle")
        // The check comes first because resuming a continuation that was already resumed throws
        // IllegalStateException, and a cancelled one is no longer active either.
        if (continuation.isActive) {
            val transactionResponseMessage: TransactionResponseMessage? =
                KernelMessageParser.parseTransactionResponseMessage(
                    transactionResponseMessageBundle
                )
            // A null parse result is passed through as is, so the waiting caller has to handle a
            // null TransactionResponseMessage.
            continuation.resume(transactionResponseMessage)
        } else {
            ConnectorLog.e(TAG, "sendCancelPayByLinkMessageAndWait :: continuation already resumed")
        }
    }
}
