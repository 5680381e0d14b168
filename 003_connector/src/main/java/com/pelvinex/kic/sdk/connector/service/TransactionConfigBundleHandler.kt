package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlin.coroutines.Continuation

/**
 * This class parses the bundle received as the ipc message from the kernel into the appropriate domain's data class.
 *
 * Once parsing is done, it resumes the coroutine with the parsed message, or with a parse error code if parsing failed.
 */
class TransactionConfigBundleHandler(
    private val continuation: Continuation<TransactionConfigResponseMessage>
) : (Bundle) -> Unit {

    override fun invoke(transactionConfigResponseMessageBundle: Bundle) {
        ConnectorLog.v("SDK_CONNECTOR", "sendTransactionConfigMessageAndWait :: Received transactionConfigResponseMessageBundle")
        // Always resumes with success: a null parse result is turned into a response carrying the
        // parse error code, so the caller never gets an exception from this path.
        continuation.resumeWith(
            Result.success(
                KernelMessageParser.parseTransactionConfigResponseMessage(transactionConfigResponseMessageBundle) ?: TransactionConfigResponseMessage(
                    ConnectorStatus.ConnectorParseError.code
                )
            )
        )
    }
}
