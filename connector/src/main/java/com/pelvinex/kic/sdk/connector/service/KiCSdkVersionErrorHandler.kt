/*
 * Error callback for the SDK version request. It resumes the waiting coroutine with a
 * KiCSdkVersionResponseMessage that holds only a resolved status code. That is the same result
 * type KiCSdkVersionResponseHandler produces on success.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class KiCSdkVersionErrorHandler(
    private val continuation: Continuation<KiCSdkVersionResponseMessage>
) : (KiCSdkVersionResponseMessage?) -> Unit {
    override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
        // ConnectorParseError's code is the fallback passed to resolveStatusOrTo.
        val statusCode =
            kicSdkVersionResponseMessage.resolveStatusOrTo(ConnectorStatus.ConnectorParseError.code)
        continuation.resume(
            KiCSdkVersionResponseMessage(statusCode)
        )
    }
}
