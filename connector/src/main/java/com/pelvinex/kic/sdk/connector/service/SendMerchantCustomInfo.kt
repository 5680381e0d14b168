/*
 * Sends a merchant's custom info string to the kernel over Android Messenger IPC and streams the
 * kernel's replies into a channel-backed flow. The entry function switches to Dispatchers.IO and
 * calls the worker. The worker builds the request, attaches a reply Messenger backed by a handler
 * from KiCThinClientImpl, and sends it through the shared kernel Messenger. Every reply, whether a
 * version-style response or a transaction bundle, is turned into a TransactionResponseMessage and
 * sent into the producer. The producer then stays suspended until its collector cancels it.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.common.ipc.TransactionMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "SDK_CONNECTOR"
internal suspend fun ProducerScope<TransactionResponseMessage>.sendMerchantCustomInfoOnIo(
    context: Context,
    merchantCustomInfo: String
) {
    try {
        ConnectorLog.v(
            TAG,
            "sendMerchantCustomInfo ::  ${Thread.currentThread().name} "
        )
        // Identifies the caller by its own process id and package name, and adds the shared
        // timestamp held by KiCThinClientImpl and the same version string that is also put into
        // the request bundle below.
        val aboutMerchant =
                AboutMerchant(
                        Process.myPid(),
                        context.packageName,
                        "Start",
                        "",
                        KiCThinClientImpl.timestamp,
                        "25.06.20"
                )

        val merchantInfo: TransactionMessage =
                TransactionMessage(
                        aboutMerchant = aboutMerchant,
                        merchantInfo = merchantCustomInfo
                )
        // The first callback handles a version-style reply. Its status is resolved with
        // ConnectorParseError's code given as the fallback, and it is forwarded as a
        // TransactionResponseMessage that carries only that status code.
        val sendMerchantReplyHandler: Handler =
                KiCThinClientImpl.kernelMessageHandler(
                        { kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage? ->
                            CoroutineScope(Dispatchers.IO).launch {
                                this@sendMerchantCustomInfoOnIo.send(
                                        TransactionResponseMessage(
                                                statusCode = kicSdkVersionResponseMessage.resolveStatusOrTo(
                                                        ConnectorStatus.ConnectorParseError.code
                                                )
                                        )
                                )
                            }
                        },
                        { transactionResponseMessageBundle: Bundle ->
                            CoroutineScope(Dispatchers.IO).launch {
                                ConnectorLog.v(
                                        TAG,
                                        "sendMerchantCustomInfo :: Received transactionResponseMessageBundle"
                                )
                                val transactionResponseMessage =
                                        KernelMessageParser.parseTransactionResponseMessage(
                                                transactionResponseMessageBundle
                                        )
                                ConnectorLog.v(
                                        TAG,
                                        "Transaction Response Parsed on ::  ${Thread.currentThread().name} $transactionResponseMessage"
                                )
                                send(transactionResponseMessage)
                            }
                        }
                )

        val sendMerchantReplyMessenger = Messenger(sendMerchantReplyHandler)
        // The request's what field carries the SEND_MERCHANT_CUSTOM_INFO code, and the message's
        // target is the reply handler itself.
        val sendMerchantRequest: Message =
                Message.obtain(
                        sendMerchantReplyHandler,
                        MESSAGE.SEND_MERCHANT_CUSTOM_INFO.code
                )

        // Both the parcelable and the version string travel in the message data. Their keys must
        // match the ones the receiving side reads.
        sendMerchantRequest.data =
                Bundle().apply {
                    // Class loader used to unparcel TransactionMessage
                    classLoader =
                            TransactionMessage::class.java.classLoader
                    putParcelable(
                            "PARCELABLE_MERCHANT_KERNEL_SEND_MERCHANT_INFO",
                            merchantInfo
                    )
                    putString("STRING_CONNECTOR_SDK_VERSION", "25.06.20")
                }
        // replyTo is the Messenger the remote side can answer through, and every answer lands in
        // sendMerchantReplyHandler.
        sendMerchantRequest.replyTo = sendMerchantReplyMessenger
        // A RemoteException thrown here is caught below and is not rethrown, so the flow goes on
        // to awaitCancellation either way.
        KiCThinClientImpl.mKernelMessenger.send(sendMerchantRequest)
    } catch (e: RemoteException) {

        // On failure the collector gets a single response with KiCThinClientImpl's failure reason
        // code and the OnFailure action.
        val transactionFailureCode =
            KiCThinClientImpl.getFailureReasonCode()
        ConnectorLog.e(
            TAG,
            "sendMerchantInfoFlow :: Exception :: Reason Code : $transactionFailureCode Message : Failed to send Transaction message}"
        )
        send(
            TransactionResponseMessage(
                statusCode = transactionFailureCode,
                action = TransactionActionStatus.OnFailure.toString()
            )
        )
        e.printStackTrace()
    }
    // Keeps the producer open until the flow is cancelled
    awaitCancellation()
}

/**
 * Runs the worker on Dispatchers.IO so that building and sending the IPC message happens off the
 * caller's thread. The worker ends in awaitCancellation, so this call returns only when the
 * producer is cancelled.
 */
internal suspend fun ProducerScope<TransactionResponseMessage>.sendMerchantCustomInfo(
        context: Context,
        merchantCustomInfo: String,
) = withContext(Dispatchers.IO) {
    this@sendMerchantCustomInfo.sendMerchantCustomInfoOnIo(context, merchantCustomInfo)
}
