/*
 * Receives the kernel's enrolled-response Bundle, parses it with KernelMessageParser and resumes
 * the suspended authentication call. A non-null statusCode ends the wait with a KiCSdkException.
 * Otherwise the parsed message itself is returned to the caller.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Parse the EnrolledResponseMessage and resume continuation with success or
 * failure with exception
 */
class AuthenticateResponseHandler(private val continuation: Continuation<EnrolledResponseMessage>) :
    (Bundle) -> Unit {

    override fun invoke(enrolledResponseMessageBundle: Bundle) {
        ConnectorLog.v("SDK_CONNECTOR", "authenticateDeviceAndWait :: Received enrolledResponseMessageBundle")
        val enrolledResponseMessage =
            KernelMessageParser.parseEnrolledResponseMessage(enrolledResponseMessageBundle)

        // Any non-null statusCode, zero included, counts as failure; only a null code produces
        // success.
        if (enrolledResponseMessage.statusCode != null)
            continuation.resumeWithException(KiCSdkException(enrolledResponseMessage.statusCode.toString()))
        else {
            // On success the caller receives the full parsed message, not just a flag.
            continuation.resume(enrolledResponseMessage)
        }
    }
}
