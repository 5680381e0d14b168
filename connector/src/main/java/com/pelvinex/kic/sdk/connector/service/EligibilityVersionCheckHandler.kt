/*
 * Handles the SDK version response during an eligibility check; each call made while the coroutine
 * is still waiting fails it with a KiCSdkException and never resumes it with a map.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.EligibilityStatus
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class EligibilityVersionCheckHandler(
    private val continuation: CancellableContinuation<Map<String, Set<Int>>>
) : (KiCSdkVersionResponseMessage?) -> Unit {

    override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
        // An inactive continuation cannot be resumed again, so a late response is only logged.
        if (continuation.isActive) {
            // The message may be null; EligibilityCheckFailed's code is the fallback status passed
            // to resolveStatusOrTo.
            val statusCode = kicSdkVersionResponseMessage.resolveStatusOrTo(EligibilityStatus.EligibilityCheckFailed.code)

            continuation.resumeWithException(
                KiCSdkException(statusCode.toString())
            )
        } else {
            ConnectorLog.e(TAG, "checkEligibilityAndWait :: onVersionCheckResponseReceived :: continuation already resumed")
        }
    }

    companion object {
        private const val TAG = "SDK_CONNECTOR"
    }
}
