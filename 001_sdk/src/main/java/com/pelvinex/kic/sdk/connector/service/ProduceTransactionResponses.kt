package com.pelvinex.kic.sdk.connector.service

import android.app.Activity

import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.data.Transaction

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withContext

/**
 * Produces transaction responses.
 *
 * This function switches to the IO dispatcher to load the transaction info
 * and send updates via the provided [ProducerScope].
 *
 * @param activity The [Activity] context.
 * @param transaction The [Transaction] for which to produce responses.
 */
internal suspend fun ProducerScope<TransactionResponseMessage>.produceTransactionResponses(
    activity: Activity,
    transaction: Transaction
) {
    // The IO dispatcher keeps the blocking load off the caller's thread; the producer scope is
    // passed explicitly because inside withContext "this" is the new coroutine scope, not the
    // channel.
    withContext(Dispatchers.IO) {
        loadTransactionInfo(
            activity,
            this@produceTransactionResponses,
            transaction
        )
    }
}
