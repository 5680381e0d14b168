package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import kotlin.coroutines.Continuation

/**
 * This class checks for backward compatibility of the IPC Message received.
 *
 * If version check is failed, then it will immediately resume the coroutine with the appropriate code
 */
class TransactionConfigVersionHandler(
    private val continuation: Continuation<TransactionConfigResponseMessage>
) : (KiCSdkVersionResponseMessage?) -> Unit {

    override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
        // A null or unresolvable version reply becomes the connector parse error code.
        val reasonCode = kicSdkVersionResponseMessage.resolveStatusOrTo(ConnectorStatus.ConnectorParseError.code)
        // Resumes exactly once; a later resume of the same continuation by the bundle handler
        // would throw.
        continuation.resumeWith(Result.success(TransactionConfigResponseMessage(reasonCode)))
    }
}
