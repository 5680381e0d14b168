/*
 * Ends a suspended eligibility check with a KiCSdkException when the version exchange fails. The
 * exception message is the resolved status code as a string.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.EligibilityStatus
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * Handle failure/error from the `KiCSdkVersionResponseMessage`
 */
class EligibilityFailureHandler(private val continuation: Continuation<Map<String, Set<Int>>>) :
    (KiCSdkVersionResponseMessage?) -> Unit {

    override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
        // The response may be null; the EligibilityCheckFailed code is passed to resolveStatusOrTo
        // as the alternative status.
        val statusCode = kicSdkVersionResponseMessage.resolveStatusOrTo(EligibilityStatus.EligibilityCheckFailed.code)
        continuation.resumeWithException(KiCSdkException(statusCode.toString()))
    }
}
