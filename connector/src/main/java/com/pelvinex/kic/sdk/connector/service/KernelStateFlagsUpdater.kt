package com.pelvinex.kic.sdk.connector.service

/**
* Sets the kernel bound, installed and Play Protect flags to the same value.
*/
internal object KernelStateFlagsUpdater : (Boolean) -> Unit {
    /**
     * The connection state is written to all three flags, so true marks each as set.
     */
    override fun invoke(isConnected: Boolean) {
        KiCThinClientImpl.mIsKernelServiceBound = isConnected
        KiCThinClientImpl.mIsKernelAppInstalled = isConnected
        KiCThinClientImpl.mIsDevicePlayProtectAndVerifyAppEnabled = isConnected
    }
}
