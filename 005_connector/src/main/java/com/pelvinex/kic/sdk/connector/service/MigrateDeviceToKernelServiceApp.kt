/*
 * Builds a key rotation request from the received certs, sends it to the Kernel Service, and on
 * success clears local data. Certs are passed to KeyRotationManager for a credential, and the
 * server certs, URL and device id it returns are packed into one message. That message goes to
 * KiCThinClientImpl.rotateKeys, binding the service first if needed. Every path ends with
 * statusCodeRef holding either KeyRotationSuccess or KeyRotationFailure, and that same value is
 * returned.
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
 * Signs the received key rotation certs, binds the Kernel Service if needed and rotates the keys.
 * On success the local context and scripts are cleared. The resulting status is stored in
 * [statusCodeRef] and returned.
 */
internal suspend fun migrateDeviceToKernelServiceApp(keyRotationResponseMessage: KeyRotationResponseMessage, context: Context, statusCodeRef: Ref.IntRef): Int {
    val keyRotationCert = keyRotationResponseMessage.keyRotationCerts
    // The credential's toString() becomes keyCertsSignature, sent alongside the original certs in
    // keyCerts.
    val signedKeyRotationCerts = KeyRotationManager.createCryptoCredential(context, keyRotationCert)
    val serverEncCerts = KeyRotationManager.getServerEncCerts(context)
    val serverAuthCerts = KeyRotationManager.getServerAuthCerts(context)
    val serverBaseURL = KeyRotationManager.getServerBaseUrl(context)
    val vacDeviceId = KeyRotationManager.getVacDeviceId(context)
    val keyRotationMessage = KeyRotationMessage(
        serverAuthCerts = serverAuthCerts,
        serverEncCertBundle = serverEncCerts,
        vacServerBaseUrl = serverBaseURL,
        connectorAppPackageName = context.packageName,
        vacDeviceId = vacDeviceId,
        keyCerts = keyRotationCert,
        keyCertsSignature = signedKeyRotationCerts.toString()
    )

    ConnectorLog.v(
        "SDK_CONNECTOR",
        "KeyRotationMessage after signing key rotation certs :: $keyRotationMessage"
    )


    // If the service is already bound, keys rotate at once. Otherwise a bind is attempted first.
    if (KiCThinClientImpl.mIsKernelServiceBound) {
        statusCodeRef.element = KiCThinClientImpl.rotateKeys(keyRotationMessage)
    } else {
        val isBound = KiCThinClientImpl.doBindService(context)
        if (isBound) {
            statusCodeRef.element = KiCThinClientImpl.rotateKeys(keyRotationMessage)
        } else {
            // A failed bind returns before any rotation attempt, so no cleanup runs.
            statusCodeRef.element = ThinClientPrepareStatus.KeyRotationFailure.code
            return statusCodeRef.element
        }
    }
    // Only the exact success code triggers cleanup. Any other code from rotateKeys is replaced
    // with KeyRotationFailure, so callers never see it.
    when (statusCodeRef.element) {
        ThinClientPrepareStatus.KeyRotationSuccess.code -> {
            // The context and scripts are cleared only after the kernel confirms rotation.
            Preferences.getInstance(context).clearContext(context)
            Preferences.getInstance(context).cleanupScripts(context)
            return statusCodeRef.element
        }
        else -> {
            statusCodeRef.element = ThinClientPrepareStatus.KeyRotationFailure.code
            return statusCodeRef.element
        }
    }

}
