/*
 * Sends merchant custom info to K through mKernelMessenger and then keeps the coroutine suspended
 * so replies can keep arriving. Replies come back through the handler created from
 * MerchantCustomInfoReplyHandler, which passes each one into the producer. The outgoing message
 * names that handler's Messenger as its replyTo. A RemoteException during the send becomes one
 * Failure response in the producer. On both paths the method then waits until the producer's scope
 * is cancelled.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.DisplayMessage
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.common.ipc.TransactionMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ProducerScope

/**
 * Sends merchant custom info to K
 */
internal class MerchantCustomInfoSender(
    private val context: Context,
    private val merchantCustomInfo: String,
    private val producer: ProducerScope<TransactionResponseMessage>
) {

    /**
     * Sends merchant info, then suspends until cancelled
     */
    suspend fun sendMerchantInfo() {
        try {
            val aboutMerchant = AboutMerchant(
                mPid = Process.myPid(),
                mPackageName = context.packageName,
                mStatus = "Start",
                mTimeStamp = getTimestamp(),
                mSdkVersion = "24.08.03"
            )
            val transactionMessage = TransactionMessage(
                mAboutMerchant = aboutMerchant,
                mReferenceInfo = merchantCustomInfo
            )
            // Replies from K reach this handler and are passed through
            // MerchantCustomInfoReplyHandler into the producer.
            val handler = kernelMessageHandler(MerchantCustomInfoReplyHandler(producer))
            val replyMessenger = Messenger(handler)
            // The message code tells K that this is a merchant custom info request. Delivery still
            // goes through mKernelMessenger, not this handler.
            val kernelMessage = Message.obtain(
                handler,
                MESSAGE.SEND_MERCHANT_CUSTOM_INFO.code
            )
            val bundle = Bundle()
            // Uses the class loader that knows TransactionMessage, so the parcelable can be
            // rebuilt when the bundle is read.
            bundle.classLoader = TransactionMessage::class.java.classLoader
            bundle.putParcelable(
                "PARCELABLE_MERCHANT_KERNEL_SEND_MERCHANT_INFO",
                transactionMessage
            )
            kernelMessage.data = bundle
            // Without replyTo, K would have no Messenger to answer on, and the producer would
            // never receive any reply.
            kernelMessage.replyTo = replyMessenger
            mKernelMessenger.send(kernelMessage)
        } catch (e: RemoteException) {
            val code = getFailureReasonCode()
            // Unlike CancelPayByLinkRequest, the error code here is the fixed ConnectorSendError
            // code. The reason code appears only as the display message's id.
            val response = TransactionResponseMessage(
                mResponseCode = "Failure",
                mErrorCode = ConnectorStatus.ConnectorSendError.code,
                mUserMsgList = mutableListOf(
                    DisplayMessage(
                        messageIdCode = code.toString(),
                        messageIdDescription = "1900"
                    )
                )
            )
            // send may suspend until the producer's channel accepts the response.
            producer.send(response)
            e.printStackTrace()
        }
        // Keeps the producer open for replies from K. This call never returns normally and ends
        // only with a CancellationException when the scope is cancelled.
        awaitCancellation()
    }
}
