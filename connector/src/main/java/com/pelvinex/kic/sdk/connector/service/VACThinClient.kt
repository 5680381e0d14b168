/*
 * Deprecated accessor that returns the single VACThinClientImpl object as IVACThinClient.
 */
package com.pelvinex.kic.sdk.connector.service

@Deprecated("Use KiCThinClient implementation.", ReplaceWith("KiCThinClient"))
object VACThinClient {
    fun getInstance(): IVACThinClient {
        return VACThinClientImpl
    }
}
