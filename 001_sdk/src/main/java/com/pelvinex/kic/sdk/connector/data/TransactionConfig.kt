/*
 * Holds transaction settings; only currencyCodes and vacDeviceID lack defaults, so every
 * construction must pass them, possibly as null.
 */
package com.pelvinex.kic.sdk.connector.data

import org.json.JSONObject

data class TransactionConfig(
    var reserveObject: JSONObject? = null,
    val currencyCodes: List<String>?,
    var transactionTypes: List<String>? = null,
    var defaultMessageTime: String? = null,
    var supportedLanguages: Map<String, String>? = null,
    var supportedCountries: Map<String, String>? = null,
    val supportedButtons: List<String>? = null,
    val vacDeviceID: String?,
)
