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
        // The cast is checked at runtime and throws ClassCastException if INSTANCE does not
        // implement IKiCThinClient, so it fails on the first call rather than returning null.
        return KiCThinClientImpl.INSTANCE as IKiCThinClient
    }
}
