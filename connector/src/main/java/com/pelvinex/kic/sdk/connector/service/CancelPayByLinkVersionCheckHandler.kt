/*
 * Completes a pending pay-by-link cancel with a TransactionResponseMessage built from a version
 * check result. The action is always OnFailure, whatever the message holds.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class CancelPayByLinkVersionCheckHandler(
	private val continuation: CancellableContinuation<TransactionResponseMessage>
) : Function1<KiCSdkVersionResponseMessage?, Unit> {
	override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
		// Resumes directly. PayByLinkError.code is the fallback handed to resolveStatusOrTo for
		// the nullable message.
		continuation.resume(
			TransactionResponseMessage(
				action = TransactionActionStatus.OnFailure.toString(),
				statusCode = kicSdkVersionResponseMessage.resolveStatusOrTo(TransactionStatus.PayByLinkError.code)
			)
		)
	}
}
