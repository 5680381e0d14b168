/*
 * Resumes a suspended performKR call with the key rotation response that KernelMessageParser
 * builds from the kernel's reply Bundle.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class PerformKrResponseHandler(
	private val continuation: CancellableContinuation<KeyRotationResponseMessage>
) : Function1<Bundle, Unit> {
	override fun invoke(keyRotationResponseMessageBundle: Bundle) {
		ConnectorLog.v("SDK_CONNECTOR", "performKR :: Received keyRotationResponseMessageBundle")
		// Checks isActive so a reply that arrives after the call was cancelled or already resumed
		// is logged instead of resuming twice.
		if (continuation.isActive) {
			val keyRotationResponseMessage = KernelMessageParser.parseKeyRotationResponseMessage(keyRotationResponseMessageBundle)
			continuation.resume(keyRotationResponseMessage)
		} else {
			ConnectorLog.e("SDK_CONNECTOR", "performKR :: continuation already resumed")
		}
	}
}
