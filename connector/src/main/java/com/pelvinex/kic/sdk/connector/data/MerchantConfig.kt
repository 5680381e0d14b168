/*
 * Server base URL and public keys for a merchant, with an optional namespace, locale and extras.
 */
package com.pelvinex.kic.sdk.connector.data

/**
 * Locale defaults are full names, unlike Transaction's isoCountry default of "US".
 */
data class MerchantConfig(
    val serverBaseUrl: String,
    var serverNameSpace: String? = null,
    val serverEncPub: String,
    val serverAuthPub: String,
    var isoLanguage: String = "English",
    var isoCountry: String = "United States",
    var extras: Map<String, String>? = null
)
