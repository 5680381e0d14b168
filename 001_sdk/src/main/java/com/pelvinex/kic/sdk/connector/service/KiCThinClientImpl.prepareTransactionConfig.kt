/*
 * Fetches the transaction configuration from the kernel service. A device needing migration gets
 * KeyRotationNeeded before any binding. Otherwise an existing binding is reused or a new one is
 * made, and a failed bind yields BindingError.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus

suspend fun prepareTransactionConfig(context: Context): TransactionConfigResponseMessage {
	// check if device migration is needed
	val migrationNeeded = isDeviceMigrationNeeded(context)
	val packageName = context.packageName
	val pid = android.os.Process.myPid()
	val configMessage = TransactionConfigMessage(AboutMerchant(pid, packageName, "Start", timestamp = timestamp, sdkVersion = "24.08.03"))
	if (migrationNeeded) {
		return TransactionConfigResponseMessage(ThinClientPrepareStatus.KeyRotationNeeded.code)
	}
	// bind to the Kic Kernel service
	return when {
		// Bound is tested first, so doBindService runs only when no binding exists.
		mIsKernelServiceBound -> sendTransactionConfigMessageAndWait(configMessage)
		doBindService(context) -> sendTransactionConfigMessageAndWait(configMessage)
		else -> {
			TransactionConfigResponseMessage(ConnectorStatus.BindingError.code)
		}
	}
}
