package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.data.Transaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withContext

/**
 * Runs the start-transaction work on the IO dispatcher, sending the kernel's
 * responses into the producer scope.
 */

internal class StartTransactionTask(
    private val activity: Activity,
    private val transaction: Transaction
) {

    /**
     * The receiver scope is passed on so the work can send responses into this producer's channel
     * while running on the IO dispatcher.
     */
    suspend fun ProducerScope<TransactionResponseMessage>.run() {
        // run returns only when startTransactionWork does. Switching dispatcher does not change
        // which channel receives the responses.
        withContext(Dispatchers.IO) {
            // The labeled this refers to the producer scope, not the withContext scope.
            startTransactionWork(activity, this@run, transaction)
        }
    }
}
