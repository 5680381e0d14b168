/*
 * Parses the kernel's initialize reply and completes a waiting coroutine. The coroutine gets the
 * parsed message on success. Failure is signalled by a non-null error message rather than a status
 * code.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class InitializeResponseHandler(private val continuation: Continuation<InitializeResponseMessage>) :
    (Bundle) -> Unit {
    override fun invoke(bundle: Bundle) {
        val message = KernelMessageParser.parseInitializeResponseMessage(bundle)
        // Only null means success. The error text becomes the KiCSdkException message unchanged.
        if (message.errorMessage != null) {
            continuation.resumeWithException(KiCSdkException(message.errorMessage))
        } else {
            continuation.resume(message)
        }
    }
}
