/*
 * Reports a failed transaction to the collecting flow with an OnFailure message, then marks that
 * no transaction is ongoing.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo

import kotlinx.coroutines.channels.ProducerScope

/**
 * Sends a failure [TransactionResponseMessage] built from [kicSdkVersionResponseMessage]
 * through [scope] and clears the ongoing transaction flag.
 */
internal suspend fun transactionFailureHandler(
    kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?,
    scope: ProducerScope<TransactionResponseMessage>
) {
 // The version message may be null; TransactionError's code is passed to resolveStatusOrTo as the
 // fallback status.
 val transactionResponseMessage = TransactionResponseMessage(
        statusCode = kicSdkVersionResponseMessage.resolveStatusOrTo(
            TransactionStatus.TransactionError.code
        ),
        action = TransactionActionStatus.OnFailure.toString()
    )

    scope.send(transactionResponseMessage)
    // This runs only after send has returned, since send suspends until the channel accepts the
    // message.
    KiCThinClientImpl.hasOngoingTransaction = false
}
