package com.pelvinex.kic.sdk.connector.service

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser

import kotlin.Result
import kotlin.coroutines.Continuation

/**
 * Handler for responses to the key rotation migration request message.
 *
 * It listens for `KEY_ROTATION_MIGRATION_RESPONSE`, parses the result, and resumes the associated coroutine.
 *
 * @param continuation The continuation of the suspending function.
 * @param looper The [Looper] the handler runs on.
 */
class KeyRotationMigrationResponseHandler(
    private val continuation: Continuation<KeyRotationResponseMessage>,
    looper: Looper
) : Handler(looper) {
    /**
     * Any other message type is ignored, so the continuation stays suspended until a
     * KEY_ROTATION_MIGRATION_RESPONSE arrives.
     */
    override fun handleMessage(msg: Message) {
        // A second matching message would resume the continuation again, because nothing here
        // records that it was already resumed.
        super.handleMessage(msg)
        val args = msg.data

        // Check if this is the expected message type (KEY_ROTATION_MIGRATION_RESPONSE)
        if (msg.what == MESSAGE.KEY_ROTATION_MIGRATION_RESPONSE.code) {
            // Parse the incoming message data into a KeyRotationResponseMessage
            val message =
                KernelMessageParser.parseKeyRotationResponseMessage(args)

            // Resume the coroutine with the result of the key rotation response
            continuation.resumeWith(Result.success(message))
        }
    }
}
