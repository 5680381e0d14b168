/*
 * Parses the kernel's eligibility reply Bundle and completes a waiting coroutine with it. The
 * result is the eligibility map. A non-null status code counts as failure, and the coroutine then
 * gets a KiCSdkException whose message is that code's text.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class EligibilityResponseHandler(private val continuation: Continuation<Map<String, Set<Int>>>) :
    (Bundle) -> Unit {
    override fun invoke(bundle: Bundle) {
        val eligibilityMessage = KernelMessageParser.parseEligibilityResponseMessage(bundle)
        // Success depends only on the status code, so a reply with no status code returns its map
        // even when the map is empty.
        if (eligibilityMessage.statusCode != null) {
            continuation.resumeWithException(KiCSdkException(eligibilityMessage.statusCode.toString()))
        } else {
            continuation.resume(eligibilityMessage.eligibilityMap)
        }
    }
}
