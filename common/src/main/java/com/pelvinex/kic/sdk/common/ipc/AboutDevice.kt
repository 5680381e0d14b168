/*
 * Holds whether an app is installed and an optional status code.
 */
package com.pelvinex.kic.sdk.common.ipc

data class AboutDevice (
    val appInstalled: Boolean = false,
    val statusCode: Int? = null
)
