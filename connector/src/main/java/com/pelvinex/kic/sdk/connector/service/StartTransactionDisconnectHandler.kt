/*
 * Turns an abrupt service disconnection into one failure message on the transaction response
 * channel. The status depends on the shared ongoing-transaction flag in KiCThinClientImpl, and the
 * flag is cleared when it was set.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<TransactionResponseMessage>.startTransactionDisconnectHandler() {
        ConnectorLog.e(
                "SDK_CONNECTOR",
                "startTransaction :: " +
                        "Service Disconnected abruptly due to Window focus changes or App in Background"
        )
        // A set flag yields TransactionInterrupted; otherwise the disconnect is reported as
        // BindingError.
        if (KiCThinClientImpl.hasOngoingTransaction) {
            send(
                    TransactionResponseMessage(
                            action = TransactionActionStatus.OnFailure.toString(),
                            statusCode = TransactionStatus.TransactionInterrupted.code
                    )
            )
            // Reset after sending, so a later disconnect with no new transaction reports
            // BindingError instead.
            KiCThinClientImpl.hasOngoingTransaction = false
        } else {
            send(
                    TransactionResponseMessage(
                            action = TransactionActionStatus.OnFailure.toString(),
                            statusCode = ConnectorStatus.BindingError.code
                    )
            )
        }
}
