package com.pelvinex.kic.sdk.connector.service

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser

import kotlin.Result
import kotlin.coroutines.Continuation

/**
 * Handler for responses to the cancel transaction response message.
 *
 * It listens for `CANCEL_TRANSACTION_RESPONSE`, parses the result, and resumes the associated coroutine.
 *
 * @param continuation The continuation of the suspending function.
 * @param looper The [Looper] the handler runs on.
 */
class CancelTransactionResponseHandler(
    private val continuation: Continuation<TransactionResponseMessage?>,
    looper: Looper
) : Handler(looper) {

    /**
     * Only CANCEL_TRANSACTION_RESPONSE resumes the coroutine; every other message is ignored and
     * the caller keeps waiting.
     */
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)

        // The parsed message may be null, which the nullable continuation type allows to pass
        // through as is.
        val args = msg.data

        // Check if the message type is CANCEL_TRANSACTION_RESPONSE
        if (msg.what == MESSAGE.CANCEL_TRANSACTION_RESPONSE.code) {
            // Parse the message data into a transaction response message
            val message =
                KernelMessageParser.parseTransactionResponseMessage(args)
            // Resume the coroutine execution with the transaction response message result
            continuation.resumeWith(Result.success(message))
        }
    }
}
