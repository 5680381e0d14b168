/*
 * Parses the kernel's reply bundle to a cancel request into a TransactionResponseMessage and
 * resumes the waiting coroutine with it. It is the success callback paired with
 * CancelMessageErrorHandler, and both resume the same kind of continuation. The log text ties it
 * to sendCancelMessageAndWait.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CancelMessageResponseHandler(
    private val continuation: Continuation<TransactionResponseMessage>
) : (Bundle) -> Unit {
    override fun invoke(transactionResponseMessageBundle: Bundle) {
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "sendCancelMessageAndWait :: Received transactionResponseMessageBundle"
        )
        val transactionStatusResponse =
            KernelMessageParser.parseTransactionResponseMessage(transactionResponseMessageBundle)
        continuation.resume(transactionStatusResponse)
    }
}
