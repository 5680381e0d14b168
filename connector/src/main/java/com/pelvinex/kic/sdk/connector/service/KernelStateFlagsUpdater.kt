package com.pelvinex.kic.sdk.connector.service

/**
* Sets the kernel bound, installed and Play Protect flags to the same value.
*/
internal object KernelStateFlagsUpdater : (Boolean) -> Unit {
    /**
     * The cancellation flag is written to all three states, so true marks each as set.
     */
    override fun invoke(isCancelled: Boolean) {
        KiCThinClientImpl.mIsKernelServiceBound = isCancelled
        KiCThinClientImpl.mIsKernelAppInstalled = isCancelled
        KiCThinClientImpl.mIsDevicePlayProtectAndVerifyAppEnabled = isCancelled
    }
}
