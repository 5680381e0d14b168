/*
 * Ends a suspended authenticate-device wait with failure when a version-check response arrives.
 * The message may be null. If the continuation is still active, this handler resumes it with a
 * KiCSdkException; otherwise it only logs.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class AuthenticateDeviceVersionHandler(
    private val continuation: CancellableContinuation<EnrolledResponseMessage>
) : (KiCSdkVersionResponseMessage?) -> Unit {

    override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
        if (continuation.isActive) {
            // The exception text is whatever resolveStatusOrTo returns for the nullable message,
            // given ThinClientPrepareStatus.AuthenticationFailed.code as its alternative value.
            val exception = KiCSdkException(
                kicSdkVersionResponseMessage.resolveStatusOrTo(
                    ThinClientPrepareStatus.AuthenticationFailed.code
                ).toString()
            )
            continuation.resumeWithException(exception)
        } else {
            ConnectorLog.e(SDK_CONNECTOR, "authenticateDeviceAndWait :: onVersionCheckResponseReceived :: continuation already resumed")
        }
    }
}
