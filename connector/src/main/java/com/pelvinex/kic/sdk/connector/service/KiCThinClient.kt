/*
 * Hands out the IKiCThinClient implementation; every getInstance call returns KiCThinClientImpl.
 */
package com.pelvinex.kic.sdk.connector.service

object KiCThinClient {

    fun getInstance() : IKiCThinClient{
        return KiCThinClientImpl
    }

}
