/*
 * Ends a suspended authentication wait with a KiCSdkException when the version exchange fails. The
 * exception message is the resolved status code as a string.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * Handle failure/error from the `KiCSdkVersionResponseMessage`
 */
class AuthenticateFailureHandler(private val continuation: Continuation<EnrolledResponseMessage>) :
    (KiCSdkVersionResponseMessage?) -> Unit {

    override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
        // The response may be null; the AuthenticationFailed code is passed to resolveStatusOrTo
        // as the alternative status.
        val statusCode = kicSdkVersionResponseMessage.resolveStatusOrTo(ThinClientPrepareStatus.AuthenticationFailed.code)
        // The suspended caller gets this exception instead of an EnrolledResponseMessage.
        continuation.resumeWithException(KiCSdkException(statusCode.toString()))
    }
}
