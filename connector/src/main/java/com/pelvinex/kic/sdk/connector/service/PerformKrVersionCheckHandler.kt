/*
 * Completes a pending performKR call when a version check result arrives instead of a key rotation
 * reply. It wraps the resolved status code in a KeyRotationResponseMessage so the caller's
 * suspension ends.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class PerformKrVersionCheckHandler(
	private val continuation: CancellableContinuation<KeyRotationResponseMessage>
) : Function1<KiCSdkVersionResponseMessage?, Unit> {
	override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
		if (continuation.isActive) {
			continuation.resume(
				KeyRotationResponseMessage(statusCode = kicSdkVersionResponseMessage.resolveStatusOrTo(ThinClientPrepareStatus.KeyRotationFailure.code))
			)
		} else {
			ConnectorLog.e("SDK_CONNECTOR", "performKR :: onVersionCheckResponseReceived :: continuation already resumed")
		}
	}
}
