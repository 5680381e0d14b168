package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withContext

/**
 * Sends merchant custom info to K and forwards replies to the producer
 */
internal class MerchantCustomInfoProducer(
    private val context: Context, private val merchantCustomInfo: String
) {

    /**
     * Runs the send on the I/O dispatcher and suspends until cancelled.
     * @param producer receives the responses
     */
    suspend fun produce(producer: ProducerScope<TransactionResponseMessage>) {
        // The whole send runs on the I/O dispatcher. Because sendMerchantInfo only ends by
        // cancellation, this call never returns normally.
        withContext(Dispatchers.IO) {
            // A new sender is built on every call, so each produce call sends the merchant info
            // once and registers its own reply handler.
            MerchantCustomInfoSender(
                context = context,
                merchantCustomInfo = merchantCustomInfo,
                producer = producer
            ).sendMerchantInfo()
        }
    }
}
