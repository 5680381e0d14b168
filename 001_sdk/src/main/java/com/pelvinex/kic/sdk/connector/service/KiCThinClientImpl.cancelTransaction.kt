/*
 * Asks the kernel service to cancel a transaction and suspends until it replies, reusing the
 * current binding or binding first. If neither works, it returns a locally built Failure response.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.DisplayMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage

suspend fun cancelTransaction(context: Context): TransactionResponseMessage {
	val packageName = context.packageName
	val pid = android.os.Process.myPid()
	val transactionMessage = TransactionMessage(aboutMerchant = AboutMerchant(pid, packageName, "Start", timestamp = timestamp, sdkVersion = "24.08.03"))

	// bound to the Kic Kernel service
	if (mIsKernelServiceBound || doBindService(context)) {
		// The || skips doBindService when the service is already bound.
		return sendCancelMessageAndWait(transactionMessage)
	}
	// The same reason code fills both the response and the display message text.
	val failureReasonCode = getFailureReasonCode()
	val messages = mutableListOf(DisplayMessage(failureReasonCode.toString(), "1900"))
	return TransactionResponseMessage(status = "Failure", reasonCode = failureReasonCode, displayMessages = messages)
}
