/*
 * Bundles the mutable details of one transaction request, with every field defaulted so a caller
 * can set only what differs.
 */
package com.pelvinex.kic.sdk.connector.data

import com.pelvinex.kic.sdk.common.ipc.ButtonProperties
import com.pelvinex.kic.sdk.common.status.TransactionType

data class Transaction (
    @JvmField var amount: String = "",
    @JvmField var tip: String = "",
    @JvmField var cashback: String = "",
    @JvmField var transactionType: TransactionType = TransactionType.PAYMENT,
    @JvmField var isoLanguage: String = "English",
    @JvmField var isoCountry: String = "US",
    @JvmField var merchantCustomInfo: String = "",
    @JvmField var merchantTransactionID: String =  "",
    @JvmField var additionalDetails: Map<String, String>? = null,
    @JvmField var buttonProperties: List<ButtonProperties> = listOf(ButtonProperties())
)
