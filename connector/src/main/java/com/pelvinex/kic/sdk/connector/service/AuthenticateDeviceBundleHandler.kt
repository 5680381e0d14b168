/*
 * Turns the kernel's enrolled-response Bundle into the result of a suspended authenticate-device
 * wait. When invoked with the Bundle, it parses it and then either resumes the waiting coroutine
 * with the parsed message or fails it with a KiCSdkException.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class AuthenticateDeviceBundleHandler(
    private val continuation: CancellableContinuation<EnrolledResponseMessage>
) : (Bundle) -> Unit {

    override fun invoke(enrolledResponseMessageBundle: Bundle) {
        ConnectorLog.v(SDK_CONNECTOR, "authenticateDeviceAndWait :: Received enrolledResponseMessageBundle")
        // Resuming a continuation that was already resumed throws, so a late or repeated Bundle is
        // only logged.
        if (continuation.isActive) {
            val enrolledResponseMessage: EnrolledResponseMessage = KernelMessageParser.parseEnrolledResponseMessage(
                enrolledResponseMessageBundle
            )
            // A non-null statusCode marks failure, and its toString() text becomes the exception
            // message. For example, a code of 7 gives KiCSdkException("7").
            if (enrolledResponseMessage.statusCode != null) {
                continuation.resumeWithException(
                    KiCSdkException(enrolledResponseMessage.statusCode.toString())
                )
            } else {
                continuation.resume(enrolledResponseMessage)
            }
        } else {
            ConnectorLog.e(SDK_CONNECTOR, "authenticateDeviceAndWait :: continuation already resumed")
        }
    }
}
