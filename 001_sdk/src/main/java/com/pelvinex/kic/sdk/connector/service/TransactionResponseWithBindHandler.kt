package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

// Callback for the kernel's transaction response once the service has been bound; handles the response on the IO dispatcher and forwards it to the producer
internal class TransactionResponseWithBindHandler(
    private val activity: Activity,
    private val callbacks: StartTransactionConfigCallbacks,
    private val producer: ProducerScope<TransactionResponseMessage>
    ) : (Bundle) -> Unit {
    /**
     * Unlike MerchantCustomInfoReplyHandler, responses are not chained, so each one is handled
     * independently of earlier ones.
     */
    override fun invoke(bundle: Bundle) {
        // A new scope is created per response rather than using the caller's scope, so the handler
        // keeps running even if the invoking thread returns at once.
        CoroutineScope(Dispatchers.IO).launch {
            // This runs on an IO thread, not on the thread of the handler that delivered the
            // bundle.
            val message = KiCThinClientImpl.handleTransactionResponseMessage(bundle, activity, callbacks)
            // A null result from the handler means nothing is forwarded, so the producer only ever
            // receives non-null responses.
            message?.let { producer.send(it) }
        }
    }
}
