/*
 * Builds a transaction message from this process's id, package name, a "Start" status, a
 * timestamp, the SDK version and the transaction's merchant custom info, then sends it as a cancel
 * pay-by-link request and waits for K's reply. Binding state is read from the shared
 * mIsKernelServiceBound flag, so a second call skips binding once the service is bound.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.DisplayMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.data.Transaction

/**
 * Sends a cancel pay-by-link request to K, binding the K service first if needed.
 */
internal class CancelPayByLinkRequest(
    private val context: Context,
    private val transaction: Transaction
) {

    /**
     * Suspends while binding and while waiting, and returns either K's reply or a locally built
     * Failure response.
     */
    suspend fun run(): TransactionResponseMessage {
        val aboutMerchant = AboutMerchant(
            mPid = Process.myPid(),
            mPackageName = context.packageName,
            mStatus = "Start",
            mTimeStamp = getTimestamp(),
            mSdkVersion = "24.08.03"
        )
        val transactionMessage = TransactionMessage(
            mAboutMerchant = aboutMerchant,
            mReferenceInfo = transaction.merchantCustomInfo
        )

        // Binds only when not already bound. Here the error code equals the reason code, unlike
        // the fixed 93 in MerchantCustomInfoSender.
        if (mIsKernelServiceBound.not()) {
            val isBound = doBindService(context)
            if (!isBound) {
                val code = getFailureReasonCode()
                // No request is sent to K here, and the caller gets this single-message Failure
                // with "1900" as the message description.
                return TransactionResponseMessage(
                    mResponseCode = "Failure",
                    mErrorCode = code,
                    mUserMsgList = mutableListOf(
                        DisplayMessage(
                            messageIdCode = code.toString(),
                            messageIdDescription = "1900"
                        )
                    )
                )
            }
        }
        // Reached only when the service was already bound or the bind has just succeeded.
        return sendCancelPayByLinkMessageAndWait(transactionMessage)
    }
}
