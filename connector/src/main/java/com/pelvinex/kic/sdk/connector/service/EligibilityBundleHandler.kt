/*
 * Completes a suspended eligibility request from a kernel response bundle: the parsed message
 * either resumes the waiting coroutine with its eligibility map or fails it with a KiCSdkException
 * carrying the status code as text.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class EligibilityBundleHandler(
    private val continuation: CancellableContinuation<Map<String, Set<Int>>>
) : (Bundle) -> Unit {

    override fun invoke(eligibilityResponseMessageBundle: Bundle) {
        ConnectorLog.v(TAG, "checkEligibilityAndWait :: Received eligibilityResponseMessageBundle")

        // A continuation can be resumed only once, so a bundle arriving after it has finished or
        // been cancelled is only logged.
        if (continuation.isActive) {
            val eligibilityMessage =
                KernelMessageParser.parseEligibilityResponseMessage(eligibilityResponseMessageBundle)

            // Any non-null status code means failure, even if a map was also parsed.
            if (eligibilityMessage.statusCode != null) {
                continuation.resumeWithException(KiCSdkException(eligibilityMessage.statusCode.toString()))
            } else {
                continuation.resume(eligibilityMessage.eligibilityMap)
            }
        } else {
            ConnectorLog.e(TAG, "checkEligibilityAndWait :: continuation already resumed")
        }
    }

    companion object {
        private const val TAG = "SDK_CONNECTOR"
    }
}
