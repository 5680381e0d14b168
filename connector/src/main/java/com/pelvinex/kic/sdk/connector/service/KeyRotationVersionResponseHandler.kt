/*
 * Resumes a waiting key rotation coroutine with a KeyRotationResponseMessage that carries only a
 * status code taken from a version check response. resolveStatusOrTo receives the possibly null
 * response and KeyRotationFailure's code as its fallback. A Continuation may be resumed only once,
 * so each instance serves a single reply.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class KeyRotationVersionResponseHandler(
    private val continuation: Continuation<KeyRotationResponseMessage>
) : ((KiCSdkVersionResponseMessage?) -> Unit) {
    override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
        val statusCode = kicSdkVersionResponseMessage.resolveStatusOrTo(ThinClientPrepareStatus.KeyRotationFailure.code)
        continuation.resume(KeyRotationResponseMessage(statusCode = statusCode))
    }
}
