/*
 * Holds transaction settings. Only currencyCodes and vacDeviceID have no default, so every
 * construction must pass them, while the other fields start null.
 */
package com.pelvinex.kic.sdk.connector.data

import org.json.JSONObject

data class TransactionConfig (

    var reserveObject:JSONObject? = null,
    val currencyCodes: MutableList<String>?,
    var transactionTypes: MutableList<String>? = null,
    var defaultMessageTime: String? = null,
    var supportedLanguages: MutableMap<String, String>? = null,
    var supportedCountries: MutableMap<String, String>? = null,
    val vacDeviceID: String?
)
