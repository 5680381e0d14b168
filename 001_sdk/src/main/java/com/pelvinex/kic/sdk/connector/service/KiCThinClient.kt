package com.pelvinex.kic.sdk.connector.service

/**
 * A Kotlin object is a single process-wide instance, so every getInstance call goes through the
 * same holder.
 */
object KiCThinClient {
    /**
     * Return an instance of IKiCThinClient interface
     *
     * @return instance of IKiCThinClient interface
     */
    fun getInstance(): IKiCThinClient {
        return KiCThinClientImpl
    }
}
