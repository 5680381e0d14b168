/*
 * Completes a pending cancel request with a failure when a version check result arrives, so the
 * caller still receives a TransactionResponseMessage. The incoming message may be null.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class CancelMessageVersionCheckHandler(
	private val continuation: CancellableContinuation<TransactionResponseMessage>
) : Function1<KiCSdkVersionResponseMessage?, Unit> {
	override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
		if (continuation.isActive) {
			continuation.resume(
				TransactionResponseMessage(
					action = TransactionActionStatus.OnFailure.toString(),
					statusCode = kicSdkVersionResponseMessage.resolveStatusOrTo(ConnectorStatus.ConnectorParseError.code)
				)
			)
		} else {
			ConnectorLog.e("SDK_CONNECTOR", "sendCancelMessageAndWait :: onVersionCheckResponseReceived :: continuation already resumed")
		}
	}
}
