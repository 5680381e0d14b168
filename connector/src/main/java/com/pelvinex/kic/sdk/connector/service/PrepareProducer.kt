package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.common.ipc.PrepareResponseMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withContext

/**
 * Launches the `KiC` prepare work on an IO dispatcher and suspends forever.
 *
 * The actual prepare flow is driven internally by [KiCThinClientImpl], and the
 * outcome is emitted to the provided [ProducerScope].
 *
 * @param context Context used for service binding.
 */
internal suspend fun ProducerScope<PrepareResponseMessage>.prepareProducer(
    context: Context
): Nothing = withContext(Dispatchers.IO) {
    // prepareWork returns once the request is sent, while the response arrives later through a
    // handler.
    prepareWork(context, this@prepareProducer)
    // Keeps the producer alive so the channel stays open for the asynchronous response until the
    // collector cancels.
    awaitCancellation()
}
