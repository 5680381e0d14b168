/*
 * Moves this device's credentials to the kernel service app. It signs the key-rotation
 * certificates received from the host, gathers the stored server certificates, base URL, device id
 * and namespace, and sends them all in one key-rotation message. The result is written to the
 * caller's statusCode holder and also returned, so the two always agree. On success the local
 * context and scripts are cleared, and any other outcome, including a failed bind, is reported as
 * KeyRotationFailure.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.KeyRotationMessage
import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.connector.crypto.KeyRotationManager
import com.pelvinex.kic.sdk.connector.data.local.Preferences
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlin.jvm.internal.Ref

internal suspend fun migrateDeviceToKernelServiceApp(
    keyRotationResponseMessage: KeyRotationResponseMessage,
    context: Context,
    statusCode: Ref.IntRef
): Int {
    val keyRotationCertsFromHost = keyRotationResponseMessage.keyRotationCerts

    // The signed credential is sent in its toString() form as signedPayload, next to the unsigned
    // certificates from the host.
    val cryptoCredential =
        KeyRotationManager.createCryptoCredential(context, keyRotationCertsFromHost)

    val serverEncCerts = KeyRotationManager.getServerEncCerts(context)
    val serverAuthCerts = KeyRotationManager.getServerAuthCerts(context)
    val serverBaseUrl = KeyRotationManager.getServerBaseUrl(context)
    val vacDeviceId = KeyRotationManager.getVacDeviceId(context)
    val serverNameSpace = KeyRotationManager.getServerNameSpace(context)

    val keyRotationMessage = KeyRotationMessage(
        serverAuthCerts,
        serverEncCerts,
        serverBaseUrl,
        packageName = context.packageName,
        vacDeviceId = vacDeviceId,
        keyRotationCerts = keyRotationCertsFromHost,
        signedPayload = cryptoCredential.toString(),
        serverNameSpace = serverNameSpace,
        aboutMerchant = AboutMerchant(
            Process.myPid(),
            context.packageName,
            "Start",
            timestamp = KiCThinClientImpl.timestamp,
            sdkVersion = "25.06.20"
        )
    )

    ConnectorLog.v("SDK_CONNECTOR", "KeyRotationMessage after signing key rotation certs :: $keyRotationMessage")

    // The code from rotateKeys is stored first and checked below. Any value other than success is
    // replaced with KeyRotationFailure, so callers never see the service's specific code.
    statusCode.element = if (KiCThinClientImpl.mIsKernelServiceBound) {
        KiCThinClientImpl.rotateKeys(keyRotationMessage)
    } else {
        val bindStatus = KiCThinClientImpl.doBindService(context)

        if (!bindStatus) {
            statusCode.element = ThinClientPrepareStatus.KeyRotationFailure.code
            return statusCode.element
        } else {
            KiCThinClientImpl.rotateKeys(keyRotationMessage)
        }
    }

    // Cleanup runs only after a confirmed success, so a failed rotation leaves the stored context
    // and scripts untouched.
    return if (statusCode.element == ThinClientPrepareStatus.KeyRotationSuccess.code) {
        //Clean up context
        Preferences.getInstance(context).clearContext(context)
        Preferences.getInstance(context).cleanupScripts(context)
        statusCode.element
    } else {
        //Change to key rotation failed thin client
        statusCode.element = ThinClientPrepareStatus.KeyRotationFailure.code
        statusCode.element
    }
}
