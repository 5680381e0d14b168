package com.pelvinex.kic.sdk.connector.service

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser

import kotlin.Result

import kotlinx.coroutines.CancellableContinuation

/**
 * Handler for responses to the cancel Pay by Link request message.
 *
 * It listens for `CANCEL_PAY_BY_LINK_RESPONSE`, parses the result, and resumes the associated coroutine.
 *
 * @param continuation The continuation of the suspending function.
 * @param looper The [Looper] the handler runs on.
 */
class CancelPayByLinkResponseHandler(
    private val continuation: CancellableContinuation<TransactionResponseMessage?>,
    looper: Looper
) : Handler(looper) {

    /**
     * The isActive check skips resuming a continuation that was already cancelled or resumed, so
     * late or duplicate responses are dropped.
     */
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)

        // Get the data from the message's arguments
        val args = msg.data

        // Check if the message type is CANCEL_PAY_BY_LINK_RESPONSE and if the continuation is still active
        if (msg.what == MESSAGE.CANCEL_PAY_BY_LINK_RESPONSE.code && continuation.isActive) {
            // Parse the message data to extract transaction response details
            val message = KernelMessageParser.parseTransactionResponseMessage(args)

            // Resume the coroutine with the parsed response (success case)
            continuation.resumeWith(Result.success(message))
        }
    }
}
