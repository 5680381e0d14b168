/*
 * Sends a key rotation request for the calling package to the kernel service, binding to the
 * service first when no binding exists. Both a failed bind and a RemoteException end in an empty
 * KeyRotationResponseMessage.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.RemoteException

import com.pelvinex.kic.sdk.common.ipc.KeyRotationMessage
import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.connector.crypto.KeyRotationManager
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

internal suspend fun fetchKeyRotationResponse(context: Context): KeyRotationResponseMessage {

    val keyRotationMessage =
        KeyRotationMessage(
            packageName = context.packageName,
            vacDeviceId = KeyRotationManager.getVacDeviceId(context)
        )

    try {

        ConnectorLog.v("SDK_CONNECTOR", "performKeyRotation :: isKeyRotationNeeded :: ${Thread.currentThread().name}")
        // An existing binding is reused. Otherwise doBindService is tried, and the request is sent
        // only when the bind reports success.
        if (KiCThinClientImpl.mIsKernelServiceBound) {
            return KiCThinClientImpl.performKR(keyRotationMessage)
        } else {

            val bindResult = KiCThinClientImpl.doBindService(context)

            if (bindResult) {
                return KiCThinClientImpl.performKR(keyRotationMessage)
            } else {
                // Binding failed: answer with an empty response
                return KeyRotationResponseMessage()
            }
        }
    } catch (e: RemoteException) {
        // A remote failure while binding or sending gives the same empty response as a failed
        // bind, so callers cannot tell the two cases apart.
        return KeyRotationResponseMessage()
    }
}
