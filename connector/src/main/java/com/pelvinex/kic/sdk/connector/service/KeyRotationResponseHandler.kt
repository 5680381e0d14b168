package com.pelvinex.kic.sdk.connector.service

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

/**
 * Handler for responses to the key rotation request message.
 *
 * It listens for `KEY_ROTATION_RESPONSE`, parses the result, stores its status code and resumes
 * the associated coroutine once.
 *
 * @param status Reference to an integer to store the key rotation status code.
 * @param resumed Reference to a boolean indicating whether the coroutine has been resumed.
 * @param continuation The continuation of the suspending function.
 * @param looper The [Looper] the handler runs on.
 */
class KeyRotationResponseHandler(
    private val status: Ref.IntRef,
    private val resumed : Ref.BooleanRef,
    private val continuation: Continuation<Int>,
    looper: Looper
) : Handler(looper) {

    /**
     * Messages with any other what code are dropped, leaving both status and the continuation
     * untouched.
     */
    override fun handleMessage(msg: Message) {
        // A response with no status code is recorded as KeyRotationFailure, so the caller always
        // receives a concrete code.
        super.handleMessage(msg)

        // Get the data from the message's arguments
        val args = msg.data

        // Check if the message type is KEY_ROTATION_RESPONSE
        if (msg.what == MESSAGE.KEY_ROTATION_RESPONSE.code) {
            // Parse the message data to extract key rotation response details
            val message =
                KernelMessageParser.parseKeyRotationResponseMessage(args)

            // Store the status code from the response, or set a default failure code
            status.element =
                message.statusCode ?: ThinClientPrepareStatus.KeyRotationFailure.code

            // Resume the coroutine with the status code, only if it has not been resumed yet
            if (!resumed.element) {
                // The resumed flag lets repeated KEY_ROTATION_RESPONSE messages update status
                // without resuming twice, which a plain Continuation would reject.
                continuation.resumeWith(Result.success(status.element))
                resumed.element = true
            }

        }
    }
}
