/*
 * Signs the key rotation certificates from an earlier key rotation response and packs them, with
 * the certificates, server base URL and device id kept by KeyRotationManager, into a
 * KeyRotationMessage. It sends that message to the kernel service through KiCThinClientImpl,
 * binding first if no binding is marked. The resulting status is written into the caller's IntRef
 * and also returned.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.common.ipc.KeyRotationMessage
import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.connector.crypto.KeyRotationManager
import com.pelvinex.kic.sdk.connector.data.local.Preferences
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlin.jvm.internal.Ref

/**
 * This function perform key rotation [KeyRotationResponseMessage]
 * It doBindService() with kernelServiceApp and
 * sends [KeyRotationMessage] to kernelService for KR
 *
 * @param keyRotationResponseMessage fetched from fetchKeyRotationResponseMessage() and has [KeyRotationResponseMessage]
 * @param context [Context]
 * @param statusCode returns kernelService's resultant status code
 * @return Int status code
 */
@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown")
internal suspend fun migrateDeviceToKernelServiceApp(
    keyRotationResponseMessage: KeyRotationResponseMessage,
    context: Context,
    statusCode: Ref.IntRef
): Int {
    val signedPayload =
        KeyRotationManager.createCryptoCredential(context, keyRotationResponseMessage.keyRotationCerts)
    val clientEncCerts = KeyRotationManager.getServerEncCerts(context)
    val clientAuthCerts = KeyRotationManager.getServerAuthCerts(context)
        // Auth certificates come before encryption certificates among the positional arguments.
        // The signed payload is passed in its string form beside the unsigned certificates it was
        // made from.
        val keyRotationMessageForRotation = KeyRotationMessage(
            clientAuthCerts,
            clientEncCerts,
            KeyRotationManager.getServerBaseUrl(context),
            vacDeviceId = KeyRotationManager.getVacDeviceId(context),
            appPackageName = context.packageName,
            keyRotationCerts = keyRotationResponseMessage.keyRotationCerts,
            signedKeyRotationCerts = signedPayload.toString()
        )
    ConnectorLog.v(
        "SDK_CONNECTOR",
        "KeyRotationMessage after signing key rotation certs :: $keyRotationMessageForRotation"
    )
    // When mIsKernelServiceBound is false, a bind is tried first. A failed bind returns
    // KeyRotationFailure's code without calling rotateKeys.
    if (KiCThinClientImpl.mIsKernelServiceBound) {
        statusCode.element = KiCThinClientImpl.rotateKeys(keyRotationMessageForRotation)
    } else {
        val isServiceBound = KiCThinClientImpl.doBindService(context)
        if (isServiceBound) {
            statusCode.element = KiCThinClientImpl.rotateKeys(keyRotationMessageForRotation)
        } else {
            statusCode.element = ThinClientPrepareStatus.KeyRotationFailure.code
            return statusCode.element
        }
    }
    // Preferences context and scripts are cleared only after the kernel service reports success.
    // Any other status is replaced with KeyRotationFailure's code, so callers see only success or
    // that failure.
    if (statusCode.element == ThinClientPrepareStatus.KeyRotationSuccess.code) {
        Preferences.getInstance(context).clearContext(context)
        Preferences.getInstance(context).cleanupScripts(context)
    } else {
        statusCode.element = ThinClientPrepareStatus.KeyRotationFailure.code
        return statusCode.element
    }
    return statusCode.element
}
