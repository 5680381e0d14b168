/*
 * Gates binding to the kernel service: it confirms the kernel package is installed and Play
 * Protect is enabled, stores each outcome in flags on KiCThinClientImpl, then binds with an
 * explicit intent and suspends until bindServiceAndWait returns.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.content.Intent
import com.pelvinex.kic.sdk.connector.data.local.SupportDeviceRepository
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

private const val TAG = "SDK_CONNECTOR"

suspend fun bindKernelService(context: Context): Boolean {
    // The install lookup runs only while the cached flag is false; once it is true, later calls
    // skip it.
    if (!KiCThinClientImpl.mIsKernelAppInstalled) {
        // A failed or null lookup result counts as not installed.
        val isAppInstalled =
            SupportDeviceRepository.isKernelAppInstalled(context, "com.pelvinex.kic.app.kernel")
                .getOrNull() ?: false
        if (!isAppInstalled) {
            KiCThinClientImpl.mIsKernelAppInstalled = false
            ConnectorLog.e(TAG, "doBindService : Failed : App is not installed")
            return false
        }
    }
    KiCThinClientImpl.mIsKernelAppInstalled = true

    val isPlayProtected = SupportDeviceRepository.isPlayProtectedEnabled(context)
    if (!isPlayProtected) {
        KiCThinClientImpl.mIsDevicePlayProtectAndVerifyAppEnabled = false
        ConnectorLog.e(TAG, "doBindService : Failed : Play Protect or SafetyNet Verify app feature is not enabled or identified harmful apps")
        return false
    }
    KiCThinClientImpl.mIsDevicePlayProtectAndVerifyAppEnabled = true

    val intent = Intent("BIND_TO_PAYMENT_KERNEL")
    intent.setPackage("com.pelvinex.kic.app.kernel")
    return KiCThinClientImpl.bindServiceAndWait(context, intent)
}
