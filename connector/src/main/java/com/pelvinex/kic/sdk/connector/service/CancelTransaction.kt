/*
 * Sends a cancel-transaction request to the kernel service and returns its response, binding the
 * service first when it is not yet bound. Unlike the pay-by-link variant, the message carries only
 * the sender description, with no merchant info.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.TransactionMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus

internal suspend fun cancelTransactionTask(
    context: Context,
): TransactionResponseMessage {

    val packageName = context.packageName
    val aboutMerchant = AboutMerchant(
        android.os.Process.myPid(),
        packageName,
        "Start",
        timestamp = KiCThinClientImpl.timestamp,
        sdkVersion = "25.06.20"
    )

    val transactionMessage = TransactionMessage(
        aboutMerchant = aboutMerchant,
    )

    return if (KiCThinClientImpl.mIsKernelServiceBound) {
        KiCThinClientImpl.sendCancelMessageAndWait(transactionMessage)
    } else {
        // A failed bind is not thrown. It is returned as an OnFailure response holding
        // getFailureReasonCode(), so the result's action and statusCode have to be checked.
        val status: Boolean = KiCThinClientImpl.doBindService(context)
        if (status) {
            KiCThinClientImpl.sendCancelMessageAndWait(transactionMessage)
        } else {
            val errorCode = KiCThinClientImpl.getFailureReasonCode()
            TransactionResponseMessage(
                action = TransactionActionStatus.OnFailure.toString(),
                statusCode = errorCode
            )
        }
    }
}
