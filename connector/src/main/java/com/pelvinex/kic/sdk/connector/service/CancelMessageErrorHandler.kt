/*
 * Failure callback for a cancel request. It takes a version response that may be null and resolves
 * a status code from it. It then resumes the waiting coroutine with a failed
 * TransactionResponseMessage, so the caller gets a result value in place of an exception.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CancelMessageErrorHandler(
    private val continuation: Continuation<TransactionResponseMessage>
) : (KiCSdkVersionResponseMessage?) -> Unit {
    override fun invoke(
        kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?
    ) {
        // ConnectorParseError's code is the fallback passed to resolveStatusOrTo on this path.
        val statusCode =
            kicSdkVersionResponseMessage.resolveStatusOrTo(ConnectorStatus.ConnectorParseError.code)
        // The action is set to the string form of OnFailure whatever status code was resolved.
        continuation.resume(
            TransactionResponseMessage(
                statusCode = statusCode,
                action = TransactionActionStatus.OnFailure.toString()
            )
        )
    }
}
