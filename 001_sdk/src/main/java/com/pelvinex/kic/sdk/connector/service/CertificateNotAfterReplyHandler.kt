package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

/**
 * Handles IPC reply to forward it to the producer
 */
internal class CertificateNotAfterReplyHandler(
    private val producer: ProducerScope<TransactionResponseMessage>
) : (Bundle) -> Unit {
    /**
     * K services reply handler. Forwards response to the producer.
     */
    override fun invoke(data: Bundle) {
        // Runs on a new IO-dispatcher scope, so invoke returns at once and the reply is handled
        // off the calling thread.
        CoroutineScope(Dispatchers.IO).launch {
            handleKernelReply(data, producer)
        }
    }
}
