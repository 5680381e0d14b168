/*
 * Sends a plain cancel request to the kernel service and suspends until the reply arrives, binding
 * first when no binding is recorded. It follows the same path as the pay-by-link cancel but calls
 * sendCancelMessageAndWait and sends no merchant info. A failed bind is returned as an OnFailure
 * response carrying KiCThinClientImpl's failureReasonCode.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.TransactionMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus

//  Send Cancel Message and wait for response
suspend fun cancelTransaction(applicationContext: Context): TransactionResponseMessage {

    val packageName = applicationContext.packageName
    val pid = Process.myPid()

    val message = TransactionMessage(
        aboutMerchant = AboutMerchant(
            processID = pid,
            app = packageName,
            status = "Start",
            timestamp = KiCThinClientImpl.timestamp, sdkVersion = "25.06.00")
    )

    // When the shared bound flag is true, the message goes out directly without a new bind.
    if (KiCThinClientImpl.mIsKernelServiceBound) {
        return KiCThinClientImpl.sendCancelMessageAndWait(message)
    } else {
        val isBound = KiCThinClientImpl.doBindService(applicationContext)
        if (isBound.not()) {
            // The failure code is read only after doBindService has returned false.
            val failureCode = KiCThinClientImpl.failureReasonCode
            return TransactionResponseMessage(
                actionStatus = TransactionActionStatus.OnFailure.toString(),
                responseCode = failureCode
            )
        }
        return KiCThinClientImpl.sendCancelMessageAndWait(message)
    }
}
