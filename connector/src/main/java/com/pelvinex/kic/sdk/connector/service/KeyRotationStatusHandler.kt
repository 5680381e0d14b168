/*
 * Error callback for key rotation. It resumes the waiting coroutine with an Int status resolved
 * from a version response that may be null.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class KeyRotationStatusHandler(private val continuation: Continuation<Int>) :
    (KiCSdkVersionResponseMessage?) -> Unit {
    override fun invoke(
        kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?
    ) {
        // KeyRotationFailure's code is the fallback passed to resolveStatusOrTo. It is the same
        // default RotateKeysBundleHandler uses when the kernel gives no status.
        val statusCode = kicSdkVersionResponseMessage
            .resolveStatusOrTo(ThinClientPrepareStatus.KeyRotationFailure.code)
        continuation.resume(statusCode)
    }
}
