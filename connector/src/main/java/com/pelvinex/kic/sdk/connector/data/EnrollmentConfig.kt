/*
 * Holds the device identifiers needed for enrollment, plus mutable header hints and optional
 * extras.
 */
package com.pelvinex.kic.sdk.connector.data

data class EnrollmentConfig(
    val vacDeviceId: String,
    val deviceAuthPubKID: String,
    var xViaHint: String = "",
    var xRandomValue: String = "",
    var extras: Map<String, String>? = null
)
