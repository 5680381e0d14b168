/*
 * Mutable payment request holding amounts, type, locale, merchant references, extra JSON details,
 * button styling and currency.
 */
package com.pelvinex.kic.sdk.connector.data

import com.pelvinex.kic.sdk.common.ipc.ButtonProperties
import org.json.JSONObject
import kotlin.jvm.JvmField

data class Transaction(
    @JvmField
    var amount: String = "",
    @JvmField
    var tip: String = "",
    @JvmField
    var cashback: String = "",
    @JvmField
    var transactionType: String? = "",
    @JvmField
    var isoLanguage: String = "English",
    @JvmField
    var isoCountry: String = "US",
    @JvmField
    var merchantCustomInfo: String = "",
    @JvmField
    var merchantTransactionID: String = "",
    @JvmField
    var additionalDetails: JSONObject? = null,
    @JvmField
    var buttonProperties: List<ButtonProperties> = listOf(ButtonProperties()),
    @JvmField
    var currencyCode: String = ""
)
