package com.pelvinex.kic.sdk.connector.data

/**
 * Merchant Config
 * @property isoLanguage String, default value: "English"
 * @property isoCountry String, default value: "United States"
 * @property extras Map<String, String>?, default value: null
 * @property serverNameSpace String?, default value: null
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
