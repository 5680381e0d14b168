/*
 * Handles the kernel's reply bundle for a pay-by-link cancel. It logs that the bundle arrived,
 * parses it into a TransactionResponseMessage and resumes the waiting cancellable coroutine. The
 * resume happens only while the continuation is active. A reply that comes after the coroutine was
 * resumed or cancelled is logged as an error and dropped.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class CancelPayByLinkResponseHandler(
    private val continuation: CancellableContinuation<TransactionResponseMessage>
) : (Bundle) -> Unit {
    override fun invoke(transactionResponseMessageBundle: Bundle) {
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "sendCancelPayByLinkMessageAndWait :: Received transactionResponseMessageBundle"
        )
        // The bundle is parsed only inside this branch, so a late reply costs just the error log
        // line.
        if (continuation.isActive) {
            val transactionStatusResponse =
                KernelMessageParser.parseTransactionResponseMessage(transactionResponseMessageBundle)
            continuation.resume(transactionStatusResponse)
        } else {
            ConnectorLog.e(
                "SDK_CONNECTOR",
                "sendCancelPayByLinkMessageAndWait :: continuation already resumed"
            )
        }
    }
}
