/*
 * Resumes a pending key rotation with an Int status taken from the kernel's reply Bundle. It
 * records that status and a resumed flag in mutable Ref boxes supplied by the caller, so every
 * holder of the same boxes sees the outcome.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class RotateKeysResponseHandler(
	private val continuation: CancellableContinuation<Int>,
	private val resumed: Ref.BooleanRef,
	private val status: Ref.IntRef
) : Function1<Bundle, Unit> {
	override fun invoke(keyRotationResponseMessageBundle: Bundle) {
		ConnectorLog.v("SDK_CONNECTOR", "performKeyRotation :: Received keyRotationResponseMessageBundle")
		// Both conditions must pass, and the flag is set only after resume, so any later reply is
		// logged instead of resumed.
		if (continuation.isActive && resumed.element.not()) {
			val keyRotationResponseMessage = KernelMessageParser.parseKeyRotationResponseMessage(keyRotationResponseMessageBundle)
			// A null statusCode falls back to KeyRotationFailure.code, which is then both stored
			// and returned.
			status.element = keyRotationResponseMessage.statusCode ?: ThinClientPrepareStatus.KeyRotationFailure.code
			continuation.resume(status.element)
			resumed.element = true
		} else {
			ConnectorLog.e("SDK_CONNECTOR", "rotateKeys :: continuation already resumed")
		}
	}
}
