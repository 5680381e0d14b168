/*
 * Relays a transaction-response Bundle into the transaction flow. Each call launches an IO
 * coroutine that logs receipt, has KiCThinClientImpl.handleTransactionResponseMessage build a
 * message from the bundle, activity and configCallback, and sends any non-null result.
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

internal class TransactionBundleHandler(
    private val activity: Activity,
    private val configCallback: ComponentCallbacks,
    private val channelFlow: ProducerScope<TransactionResponseMessage>
) : (Bundle) -> Unit {

    override fun invoke(transactionResponseMessageBundle: Bundle) {
        // A fresh scope with no parent job is built on every call.
        CoroutineScope(Dispatchers.IO).launch {
            ConnectorLog.v(
                "SDK_CONNECTOR", "startTransaction :: Received transactionResponseMessageBundle"
            )
            val transactionResponseMessage =
                KiCThinClientImpl.handleTransactionResponseMessage(
                    transactionResponseMessageBundle, activity, configCallback
                )
            // A null result emits nothing, so that bundle produces no item on the flow.
            transactionResponseMessage?.let { channelFlow.send(it) }
        }
    }
}
