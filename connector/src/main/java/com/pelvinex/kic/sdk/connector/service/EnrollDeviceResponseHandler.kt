/*
 * A Handler on the given Looper that completes a coroutine with the kernel's enroll-device reply.
 * Only a message whose what equals the ENROLL_DEVICE_RESPONSE code is parsed. Any other message is
 * dropped and leaves the coroutine waiting. A non-null status code fails it with KiCSdkException,
 * and otherwise it resumes with the parsed message.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class EnrollDeviceResponseHandler(
    private val continuation: Continuation<EnrolledResponseMessage>,
    looper: Looper
) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        val replyBundle = msg.data

        // A message with a different code reaches no resume call, so the coroutine is completed
        // only by the enroll reply.
        if (msg.what == MESSAGE.ENROLL_DEVICE_RESPONSE.code) {
            val enrolledMessage = KernelMessageParser.parseEnrolledResponseMessage(replyBundle)
            if (enrolledMessage.statusCode != null) {
                continuation.resumeWithException(KiCSdkException(enrolledMessage.statusCode.toString()))
            } else {
                continuation.resume(enrolledMessage)
            }
        }
    }
}
