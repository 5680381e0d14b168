package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.content.Intent
import com.pelvinex.kic.sdk.connector.data.local.SupportDeviceRepository

/**
 * Checks K App availability and Play Protect state on a device, then binds the K service.
 */
internal class KernelAvailabilityCheck(private val context: Context) {

    /**
     * Suspends until check complete
     * @return whether the kernel service was bound
     */
    suspend fun check(): Boolean {
        // Once the app has been found installed, the lookup is skipped on later calls.
        if (!mIsKernelAppInstalled) {
            val kernelInstalledResult =
                SupportDeviceRepository.isKernelAppInstalled(context, "com.pelvinex.kic.app.kernel")
            // A failed lookup counts as not installed.
            if (kernelInstalledResult.getOrDefault(false).not()) {
                mIsKernelAppInstalled = false
                return false
            }
            mIsKernelAppInstalled = true
        }
        // Play Protect is checked on every call, not cached.
        if (!SupportDeviceRepository.isPlayProtectedEnabled(context)) {
            mIsDevicePlayProtectAndVerifyAppEnabled = false
            return false
        }
        mIsDevicePlayProtectAndVerifyAppEnabled = true

        val bindIntent = Intent("BIND_TO_PAYMENT_KERNEL")
        // Setting the package makes the bind intent explicit to the K app.
        bindIntent.setPackage("com.pelvinex.kic.app.kernel")
        return bindServiceAndWait(context, bindIntent)
    }
}
