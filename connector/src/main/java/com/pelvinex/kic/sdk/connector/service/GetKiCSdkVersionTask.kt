/*
 * Asks the kernel service for its SDK version, sending a request that describes the calling
 * process. It rebinds both when the service is not flagged as bound and when no kernel messenger
 * is held. A failed bind returns BindingError with an empty version string.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionRequestMessage
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus

@Suppress("LongMethod")
internal suspend fun KiCThinClientImpl.getKiCSdkVersionTask(
    context: Context
): KiCSdkVersionResponseMessage {
    val request = KiCSdkVersionRequestMessage(
            AboutMerchant(
                pid = Process.myPid(),
                packageName = context.packageName,
                state = "Start",
                timestamp = timestamp,
                sdkVersion = "25.06.20"
            )
        )
    // A null mKernelMessenger counts as unbound even when the flag says bound, so a stale flag
    // still triggers a fresh bind.
    if (!mIsKernelServiceBound || mKernelMessenger == null) {
        // Trying to bind again with kernel service
        val isBindSuccessful = doBindService(context)
        if (!isBindSuccessful) {
            return KiCSdkVersionResponseMessage(ConnectorStatus.BindingError.code, "")
        }
        return sendKiCSdkVersionRequestAndWait(request)
    }
    return sendKiCSdkVersionRequestAndWait(request)
}
