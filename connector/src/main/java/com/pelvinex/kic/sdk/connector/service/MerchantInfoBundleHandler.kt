/*
 * Parses each response bundle that the kernel sends for the merchant-info request into a
 * TransactionResponseMessage and sends it into the shared producer channel.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

internal class MerchantInfoBundleHandler(
    private val channelFlow: ProducerScope<TransactionResponseMessage>
) : (Bundle) -> Unit {

    override fun invoke(transactionResponseMessageBundle: Bundle) {
        // A fresh IO scope lets the suspending channel send run from this non-suspending callback.
        // The launched coroutine is not a child of channelFlow, so cancelling the flow does not
        // cancel it.
        CoroutineScope(Dispatchers.IO).launch {
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "sendMerchantCustomInfo :: Received transactionResponseMessageBundle"
            )

            val transactionResponseMessage =
                KernelMessageParser.parseTransactionResponseMessage(transactionResponseMessageBundle)

            channelFlow.send(transactionResponseMessage)
        }
    }
}
