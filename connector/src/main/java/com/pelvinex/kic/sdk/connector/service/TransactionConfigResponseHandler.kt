/*
 * Turns a message-based reply into a coroutine result: running on the given looper, it parses a
 * transaction config response's data bundle and resumes the stored continuation with it.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class TransactionConfigResponseHandler(
    private val continuation: Continuation<TransactionConfigResponseMessage>,
    looper: Looper,
) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        val data = msg.data
        // Other message codes are ignored, leaving the continuation suspended.
        if (msg.what == MESSAGE.TRANSACTION_CONFIG_RESPONSE.code) {
            // An unparseable response resumes with a parse error status instead
            val transactionConfigResponseMessage =
                KernelMessageParser.parseTransactionConfigResponseMessage(data) ?: TransactionConfigResponseMessage(
                    ConnectorStatus.ConnectorParseError.code
                )
            // A continuation resumes once only; a second matching message would throw.
            continuation.resume(transactionConfigResponseMessage)
        }
    }
}
