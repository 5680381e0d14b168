/*
 * Turns an SDK-version response into a failed transaction result and pushes it into the
 * transaction flow's producer channel. Each call launches an IO coroutine that derives a status
 * code, sends an OnFailure message and then clears the shared
 * KiCThinClientImpl.hasOngoingTransaction flag.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

internal class StartTransactionVersionHandler(
    private val channelFlow: ProducerScope<TransactionResponseMessage>
) : (KiCSdkVersionResponseMessage?) -> Unit {

    /**
     * The argument may be null, and it is passed straight to resolveStatusOrTo.
     */
    override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
        // Sends a failure response, then clears the ongoing-transaction flag
        CoroutineScope(Dispatchers.IO).launch {
            // TransactionError's code is passed to resolveStatusOrTo as the alternative to the
            // message's own status.
            val sdkVersionError = kicSdkVersionResponseMessage.resolveStatusOrTo(TransactionStatus.TransactionError.code)
            val transactionResponseMessage = TransactionResponseMessage(
                action = TransactionActionStatus.OnFailure.toString(),
                statusCode = sdkVersionError
            )
            channelFlow.send(transactionResponseMessage)
            // Reset only after send returns, so while send is suspended waiting on the channel,
            // the flag still reports a transaction in progress.
            KiCThinClientImpl.hasOngoingTransaction = false
        }
    }
}
