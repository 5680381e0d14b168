/*
 * Sends a pay-by-link cancel request to the kernel service and suspends until the reply arrives.
 * If no binding is recorded, it binds to the service first. The request names the caller by
 * process ID and package name and carries the transaction's merchantCustomInfo. A failed bind
 * comes back as an OnFailure response rather than a thrown error.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.TransactionMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.connector.data.Transaction

//  Send Cancel Pay-By-Link Message and wait for response
suspend fun cancelPayByLink(applicationContext: Context, transaction: Transaction): TransactionResponseMessage {

    val packageName = applicationContext.packageName
    val pid = Process.myPid()

    val message = TransactionMessage(
        aboutMerchant = AboutMerchant(
            processID = pid,
            app = packageName,
            status = "Start",
            timestamp = KiCThinClientImpl.timestamp, sdkVersion = "25.06.00"
        ),
        merchantCustomInfo = transaction.merchantCustomInfo)

    // mIsKernelServiceBound is shared state in KiCThinClientImpl; when it is true the bind attempt
    // is skipped entirely.
    if (KiCThinClientImpl.mIsKernelServiceBound) {
        return KiCThinClientImpl.sendCancelPayByLinkMessageAndWait(message)
    } else {
        val isBound = KiCThinClientImpl.doBindService(applicationContext)
        if (isBound.not()) {
            // This is read only after doBindService has returned false, and it becomes the
            // responseCode of the returned OnFailure message.
            val failureCode = KiCThinClientImpl.failureReasonCode
            return TransactionResponseMessage(
                actionStatus = TransactionActionStatus.OnFailure.toString(),
                responseCode = failureCode
            )
        }
        // The send is reached only after a bind that reported success.
        return KiCThinClientImpl.sendCancelPayByLinkMessageAndWait(message)
    }
}
