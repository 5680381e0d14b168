package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Handler for receiving and processing the InitializeResponse message from the Kernel Service.
 *
 * @property continuation The continuation to resume with the InitializeResponseMessage.
 */
internal class InitHandler(private val continuation: CancellableContinuation<InitializeResponseMessage>) :
    (Bundle) -> Unit {
    /**
     * Invoked when an InitializeResponse is received from the Kernel Service.
     * It parses the received message and resumes the continuation with the result.
     *
     * @param initializeResponseMessageBundle The bundle containing the InitializeResponse data.
     */
    override fun invoke(initializeResponseMessageBundle: Bundle) {
        ConnectorLog.v("SDK_CONNECTOR", "initializeAndWait :: Received initializeResponseMessageBundle")
        // The isActive check stops a late, repeated or post-cancellation response from resuming
        // the continuation a second time, which would throw.
        if (continuation.isActive) {
            val message = KernelMessageParser.parseInitializeResponseMessage(
                initializeResponseMessageBundle
            )
            // The continuation type allows null, so a null parse result goes to the waiting caller
            // as is.
            continuation.resume(message)
        } else {
            ConnectorLog.e("SDK_CONNECTOR", "initializeAndWait :: continuation already resumed")
        }
    }
}
