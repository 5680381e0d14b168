/*
 * Ends a pending key rotation with an Int status resolved from a version check result. It uses a
 * caller-supplied resumed flag, so when that flag is shared with a response handler, only the
 * first of the two resumes.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class RotateKeysVersionCheckHandler(
	private val continuation: CancellableContinuation<Int>,
	private val resumed: Ref.BooleanRef
) : Function1<KiCSdkVersionResponseMessage?, Unit> {
	override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
		if (continuation.isActive && resumed.element.not()) {
			// KeyRotationFailure.code is the fallback handed to resolveStatusOrTo for the nullable
			// message.
			continuation.resume(kicSdkVersionResponseMessage.resolveStatusOrTo(ThinClientPrepareStatus.KeyRotationFailure.code))
			resumed.element = true
		} else {
			ConnectorLog.e("SDK_CONNECTOR", "rotateKeys :: onVersionCheckResponseReceived :: continuation already resumed")
		}
	}
}
