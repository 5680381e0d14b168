/*
 * Asks the kernel service, through KiCThinClientImpl.performKR, for a key rotation response for
 * this app's package name and device id. It binds to the service first when the service is not
 * marked bound. A failed bind or a RemoteException yields a default KeyRotationResponseMessage
 * instead of an exception.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.RemoteException
import com.pelvinex.kic.sdk.common.ipc.KeyRotationMessage
import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.connector.crypto.KeyRotationManager
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

/***
 * This function sends [KeyRotationMessage] request to
 * kernelServiceApp for KR to get [KeyRotationResponseMessage]
 * It doBindService() with kernelServiceApp and
 * sends [KeyRotationMessage] to kernelService
 *
 * @param context [Context]
 * @return [KeyRotationResponseMessage] with keyRotationCerts
 */
@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown")
internal suspend fun fetchKeyRotationResponseMessage(context: Context): KeyRotationResponseMessage {
    val keyRotationMessage = KeyRotationMessage(
        packageName = context.packageName,
        vacDeviceId = KeyRotationManager.getVacDeviceId(context)
    )
    // Only RemoteException is caught here; other exceptions from performKR or doBindService pass
    // on to the caller.
    return try {
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "performKeyRotation :: isKeyRotationNeeded :: ${Thread.currentThread().name}"
        )
        if (KiCThinClientImpl.mIsKernelServiceBound) {
            KiCThinClientImpl.performKR(keyRotationMessage)
        } else {
            val isServiceBound = KiCThinClientImpl.doBindService(context)
            if (isServiceBound) {
                KiCThinClientImpl.performKR(keyRotationMessage)
            } else {
                // This return leaves the whole function, not just the if expression, so the caller
                // gets a default response.
                return KeyRotationResponseMessage()
            }
        }
    } catch (e: RemoteException) {
        return KeyRotationResponseMessage()
    }
}
