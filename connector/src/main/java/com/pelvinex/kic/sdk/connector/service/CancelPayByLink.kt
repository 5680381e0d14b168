/*
 * Sends a cancel-pay-by-link request to the kernel service and returns its response. It builds the
 * sender description from this process's id and package name and attaches the transaction's
 * merchant custom info. If KiCThinClientImpl reports the service unbound, it binds the service
 * first.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.TransactionMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.connector.data.Transaction

internal suspend fun cancelPayByLinkTask(
    context: Context,
    transaction: Transaction
): TransactionResponseMessage {

    val packageName: String = context.packageName
    val aboutMerchant = AboutMerchant(
        android.os.Process.myPid(),
        packageName,
        "Start",
        timestamp = KiCThinClientImpl.timestamp,
        sdkVersion = "25.06.20"
    )

    val transactionMessage = TransactionMessage(
        aboutMerchant = aboutMerchant,
        merchantInfo = transaction.merchantCustomInfo
    )

    return if (KiCThinClientImpl.mIsKernelServiceBound) {
        KiCThinClientImpl.sendCancelPayByLinkMessageAndWait(transactionMessage)
    } else {
        // The message is sent only when binding returns true. Otherwise no request is made, and
        // the caller gets an OnFailure response carrying getFailureReasonCode() rather than an
        // exception.
        val status: Boolean = KiCThinClientImpl.doBindService(context)
        if (status) {
            KiCThinClientImpl.sendCancelPayByLinkMessageAndWait(transactionMessage)
        } else {
            val errorCode = KiCThinClientImpl.getFailureReasonCode()
            TransactionResponseMessage(
                action = TransactionActionStatus.OnFailure.toString(),
                statusCode = errorCode
            )
        }
    }
}
