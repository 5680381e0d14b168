/*
 * Sends the caller's custom info string to the kernel service from inside a channel producer, so
 * that the kernel's replies come back through the same channel. The request is a
 * TransactionMessage built from an AboutMerchant (this process's pid and package name, tagged
 * "Start") and the info string, packed into a Bundle. Its replyTo is a Messenger wrapping the
 * handler from kernelMessageHandler. That handler's two callbacks each launch an IO coroutine: one
 * passes a KiCSdkVersionResponseMessage to sendConnectorParseError, the other passes a Bundle to
 * sendTransactionResponse, and both target this producer. The function then suspends until the
 * producer is cancelled.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException

import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.common.ipc.TransactionMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl.getFailureReasonCode
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl.kernelMessageHandler
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl.mKernelMessenger
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl.timestamp
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/*
 * Send Merchant custom info to the Kernel
 */
@Suppress("ComplexMethod")
internal suspend fun ProducerScope<TransactionResponseMessage>.sendMerchantCustomInfoBlock(
    context: Context,
    merchantCustomInfo: String
) {
    // Only RemoteException is caught here, so any other exception thrown while building or sending
    // escapes the producer.
    try {
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "sendMerchantCustomInfo ::  ${Thread.currentThread().name} "
        )

        // Merchant info
        val aboutMerchant = AboutMerchant(Process.myPid(), context.packageName, "Start", timestamp = timestamp, sdkVersion = "25.06.20")

        // The payload pairs the merchant identity with the caller's custom info string.
        val transMsg: TransactionMessage = TransactionMessage(
            aboutMerchant = aboutMerchant,
            merchantInfo = merchantCustomInfo
        )
        // Create a handler for receiving messages from the kernel service
        val handler = kernelMessageHandler(
            { msg: KiCSdkVersionResponseMessage? ->
                CoroutineScope(Dispatchers.IO).launch { this@sendMerchantCustomInfoBlock.sendConnectorParseError(msg) }
            },
            { bundle: Bundle ->
                CoroutineScope(Dispatchers.IO).launch { KiCThinClientImpl.sendTransactionResponse(bundle, this@sendMerchantCustomInfoBlock) }
            }
        )

        // Create a messenger to send messages and also to receive callbacks
        val messenger = Messenger(handler)

        // Create a message, attach the TransactionMessage object as payload,
        // and specify the replyTo with our messenger so that the service can send a Transaction
        // Response in its reply
        val kernelMessage =
            Message.obtain(handler, MESSAGE.SEND_MERCHANT_CUSTOM_INFO.code)
        val bundle = Bundle().apply {
            classLoader = TransactionMessage::class.java.classLoader
            // The receiver looks up both values by these keys, so renaming either key breaks the
            // message contract.
            putParcelable("PARCELABLE_MERCHANT_KERNEL_SEND_MERCHANT_INFO", transMsg)
            // Also add the connector SDK version
            putString("STRING_CONNECTOR_SDK_VERSION", "25.06.20")
        }
        kernelMessage.data = bundle
        // replyTo has to be set before send. Without it the kernel has no Messenger to answer
        // through, and the handler callbacks never run.
        kernelMessage.replyTo = messenger
        mKernelMessenger.send(kernelMessage)
    } catch (e: RemoteException) {
        // The reason code comes from client state, not from the caught exception.
        val reasonCode = getFailureReasonCode()
        ConnectorLog.e(
            "SDK_CONNECTOR",
            "sendMerchantInfoFlow :: Exception :: Reason Code : $reasonCode Message : Failed to send Transaction message}"
        )
        // Exactly one OnFailure response goes into the channel on this path. The send can suspend
        // if the channel's buffer is full.
        send(
            TransactionResponseMessage(
                action = TransactionActionStatus.OnFailure.toString(),
                statusCode = reasonCode
            )
        )
        e.printStackTrace()
    }
    // Both the success path and the failure path reach this point. The producer stays open until
    // its collector cancels, so replies that arrive later through the handler still have a live
    // channel.
    awaitCancellation()
}
