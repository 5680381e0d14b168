/*
 * Receives the kernel's eligibility Bundle, parses it with KernelMessageParser and resumes the
 * suspended eligibility check. A non-null statusCode ends the wait with a KiCSdkException.
 * Otherwise only the eligibility map is returned.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Parse the EligibilityResponseMessage and resume continuation with success or
 * failure with exception
 */
class EligibilityResponseHandler(private val continuation: Continuation<Map<String, Set<Int>>>) :
    (Bundle) -> Unit {

    override fun invoke(eligibilityResponseMessageBundle: Bundle) {
        ConnectorLog.v("SDK_CONNECTOR", "checkEligibilityAndWait :: Received eligibilityResponseMessageBundle")
        val eligibilityMessage =
            KernelMessageParser.parseEligibilityResponseMessage(eligibilityResponseMessageBundle)

        // Any non-null statusCode, zero included, counts as failure; only a null code produces
        // success.
        if (eligibilityMessage.statusCode != null)
            continuation.resumeWithException(KiCSdkException(eligibilityMessage.statusCode.toString()))
        else {
            // Only eligibilityMap, which maps String keys to sets of Int, reaches the caller; the
            // rest of the parsed message is dropped.
            continuation.resume(eligibilityMessage.eligibilityMap)
        }
    }
}
