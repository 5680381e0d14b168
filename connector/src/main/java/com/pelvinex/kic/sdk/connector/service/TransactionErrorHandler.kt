/*
 * Reports a failed transaction on the response channel and then clears the shared
 * ongoing-transaction flag. The status comes from the version-check message, which may be null,
 * with TransactionError as the fallback code passed to resolveStatusOrTo.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<TransactionResponseMessage>.transactionErrorHandler(
        kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
    val statusCode = kicSdkVersionResponseMessage.resolveStatusOrTo(TransactionStatus.TransactionError.code)
    send(
            TransactionResponseMessage(
                    action = TransactionActionStatus.OnFailure.toString(),
                    statusCode = statusCode
            )
    )
    // The flag is cleared only after send returns, because send suspends until the channel accepts
    // the message.
    KiCThinClientImpl.hasOngoingTransaction = false
}
