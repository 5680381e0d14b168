/*
 * Resumes a waiting key rotation coroutine with the KeyRotationResponseMessage parsed from a
 * kernel service reply Bundle, after logging that the reply arrived. It fits
 * KernelMessageHandler's API response callback type, (Bundle) -> Unit, and because a Continuation
 * resumes only once, each instance handles one reply.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PerformKrBundleHandler(
    private val continuation: Continuation<KeyRotationResponseMessage>
) : (Bundle) -> Unit {
    override fun invoke(keyRotationResponseMessageBundle: Bundle) {
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "performKR :: Received keyRotationResponseMessageBundle"
        )
        val keyRotationResponseMessage =
            KernelMessageParser.parseKeyRotationResponseMessage(keyRotationResponseMessageBundle)
        continuation.resume(keyRotationResponseMessage)
    }
}
