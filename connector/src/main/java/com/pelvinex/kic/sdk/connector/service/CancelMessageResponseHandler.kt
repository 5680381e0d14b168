/*
 * Resumes a suspended cancel request with the TransactionResponseMessage that KernelMessageParser
 * builds from the kernel's reply Bundle.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class CancelMessageResponseHandler(
	private val continuation: CancellableContinuation<TransactionResponseMessage>
) : Function1<Bundle, Unit> {
	override fun invoke(transactionResponseMessageBundle: Bundle) {
		// Resuming an already resumed continuation throws IllegalStateException, so a late or
		// repeated reply after completion or cancellation is only logged.
		if (continuation.isActive) {
			val transactionResponseMessage =
				KernelMessageParser.parseTransactionResponseMessage(transactionResponseMessageBundle)
			continuation.resume(transactionResponseMessage)
		} else {
			ConnectorLog.e("SDK_CONNECTOR", "sendCancelMessageAndWait :: continuation already resumed")
		}
	}
}
