/*
 * Reports enrollment results: onSuccess gets a TransactionConfig, onError a status string.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.connector.data.TransactionConfig

interface EnrollCallback {
    fun onSuccess(transactionConfig: TransactionConfig)
    fun onError(status: String)
}
