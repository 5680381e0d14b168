/*
 * Resumes a coroutine waiting on the kernel's version reply when that reply arrives as an already
 * deserialized and possibly null KiCSdkVersionResponseMessage. It reduces the reply to a status
 * code, using ConnectorParseError's code as the fallback.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

private const val TAG = "SDK_CONNECTOR"

internal class VersionResponseMessageHandler(
    private val continuation: CancellableContinuation<KiCSdkVersionResponseMessage>
) : (KiCSdkVersionResponseMessage?) -> Unit {

    override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
        // Like the bundle-based handler, it resumes only while the continuation is active, so a
        // second reply or a cancelled wait ends in a log entry instead of an exception.
        if (continuation.isActive) {
            // A new message is built from the resolved status alone, so any other fields of the
            // incoming message are not passed on to the caller.
            continuation.resume(
                KiCSdkVersionResponseMessage(
                    statusCode = kicSdkVersionResponseMessage.resolveStatusOrTo(
                        ConnectorStatus.ConnectorParseError.code
                    )
                )
            )
        } else {
            ConnectorLog.e(
                TAG,
                "sendKiCSdkVersionRequestAndWait :: onVersionCheckResponseReceived :: continuation already resumed"
            )
        }
    }
}
