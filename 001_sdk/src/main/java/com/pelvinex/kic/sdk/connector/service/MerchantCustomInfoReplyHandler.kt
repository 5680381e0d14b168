package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

/**
 * Handles IPC reply to forward it to the producer
 */
internal class MerchantCustomInfoReplyHandler(
    private val producer: ProducerScope<TransactionResponseMessage>
) : (Bundle) -> Unit {
    /**
     * Holds the job for the last reply. Each new reply waits on it, so replies reach the producer
     * in the order they arrived.
     */
    private var previousReply: Job? = null

    /**
     * K services reply handler. Forwards response to the producer.
     */
    override fun invoke(data: Bundle) {
        // Runs in the producer's scope on the IO dispatcher, so invoke returns at once, the reply
        // is handled off the calling thread, after the previous reply, and not after the producer
        // ends.
        val previous = previousReply
        previousReply = producer.launch(Dispatchers.IO) {
            previous?.join()
            // This runs only after the earlier reply's job has completed.
            handleKernelReply(data, producer)
        }
    }
}
