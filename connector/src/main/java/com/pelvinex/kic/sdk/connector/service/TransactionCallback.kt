/*
 * Callbacks for a transaction's completion, progress and failure; each receives an integer status
 * and the transaction response message.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage

interface TransactionCallback {
    fun onComplete(status: Int, transactionResponseMessage: TransactionResponseMessage)
    fun onProgress(status: Int, transactionResponseMessage: TransactionResponseMessage)
    fun onFailure(status: Int, transactionResponseMessage: TransactionResponseMessage)
}
