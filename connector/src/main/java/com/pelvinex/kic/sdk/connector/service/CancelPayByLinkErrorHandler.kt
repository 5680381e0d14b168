/*
 * Failure callback for cancelling a pay-by-link request. It resolves a status code from a version
 * response that may be null. It then resumes the cancellable coroutine with a
 * TransactionResponseMessage marked OnFailure. It pairs with CancelPayByLinkResponseHandler, which
 * handles the reply bundle.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class CancelPayByLinkErrorHandler(
    private val continuation: CancellableContinuation<TransactionResponseMessage>
) : (KiCSdkVersionResponseMessage?) -> Unit {
    override fun invoke(
        kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?
    ) {
        // The fallback here is TransactionStatus.PayByLinkError rather than the
        // ConnectorParseError used by CancelMessageErrorHandler.
        val statusCode =
            kicSdkVersionResponseMessage.resolveStatusOrTo(TransactionStatus.PayByLinkError.code)
        // The OnFailure action lets the caller read this as a failed cancel.
        continuation.resume(
            TransactionResponseMessage(
                statusCode = statusCode,
                action = TransactionActionStatus.OnFailure.toString()
            )
        )
    }
}
