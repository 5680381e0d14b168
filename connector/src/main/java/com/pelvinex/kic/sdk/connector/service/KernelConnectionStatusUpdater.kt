/*
 * Copies one connection flag into three KiCThinClientImpl fields, so a disconnect also clears the
 * installed and Play Protect flags.
 */
package com.pelvinex.kic.sdk.connector.service

internal object KernelConnectionStatusUpdater : ((Boolean) -> Unit) {
    override fun invoke(isConnected: Boolean) {
        KiCThinClientImpl.mIsKernelServiceBound = isConnected
        KiCThinClientImpl.mIsKernelAppInstalled = isConnected
        KiCThinClientImpl.mIsDevicePlayProtectAndVerifyAppEnabled = isConnected
    }
}
