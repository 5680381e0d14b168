/*
 * Passes each received transaction-response Bundle through
 * KiCThinClientImpl.handleTransactionResponseMessage, together with the held activity and
 * configCallback, and forwards the resulting message to the producer channel. The work runs in a
 * newly launched IO coroutine, so invoke returns before the message is built or sent.
 */
package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.content.ComponentCallbacks
import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

internal class TransactionBundleRelay(
    private val activity: Activity,
    private val configCallback: ComponentCallbacks,
    private val channelFlow: ProducerScope<TransactionResponseMessage>
) : (Bundle) -> Unit {

    override fun invoke(transactionResponseMessageBundle: Bundle) {
        CoroutineScope(Dispatchers.IO).launch {
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "startTransaction :: Received transactionResponseMessageBundle"
            )
            val transactionResponseMessage =
                KiCThinClientImpl.handleTransactionResponseMessage(
                    transactionResponseMessageBundle,
                    activity,
                    configCallback
                )
            // send suspends while the channel is full; a null result is dropped without being
            // sent.
            transactionResponseMessage?.let { channelFlow.send(it) }
        }
    }
}
