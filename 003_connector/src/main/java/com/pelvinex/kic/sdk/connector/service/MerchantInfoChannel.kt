/*
 * Sends the merchant's custom info to the kernel over a Messenger and turns the kernel's replies
 * into items in a producer channel. The outgoing message carries a TransactionMessage that
 * describes the calling process. Its reply Messenger wraps a handler that passes version replies
 * to MerchantInfoVersionHandler and bundle replies to MerchantInfoBundleHandler, and both of these
 * write into the same channel. If the send throws a RemoteException, a failure
 * TransactionResponseMessage goes into that channel instead. In every case the function then
 * suspends until the collector cancels it.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.common.ipc.TransactionMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withContext

suspend fun merchantInfoChannel(
    context: Context,
    merchantCustomInfo: String,
    channelFlow: ProducerScope<TransactionResponseMessage>
): Nothing = withContext(Dispatchers.IO) {
    try {
        ConnectorLog.v("SDK_CONNECTOR", "sendMerchantCustomInfo :: "+" "+Thread.currentThread().name+" ")
        val connectorSdkVersion = "25.06.00"

        val transactionMessage =
            TransactionMessage(
                mAboutMerchant = AboutMerchant(
                    mPid = android.os.Process.myPid(),
                    mPackageName = context.packageName,
                    "Start",
                    mActionStartDateTime = KiCThinClientImpl.timestamp,
                    mConnectorSDKVersion = connectorSdkVersion
                ),
                mMerchantCustomInfo = merchantCustomInfo
            )

        val replyHandler = KiCThinClientImpl.kernelMessageHandler(
            versionHandler = MerchantInfoVersionHandler(channelFlow),
            bundleHandler = MerchantInfoBundleHandler(channelFlow)
        )
        // Kernel replies come back through this Messenger, so the handlers can write into
        // channelFlow after the send has returned.
        val replyTo = Messenger(replyHandler)

        val messageSendMerchantInfo = Message.obtain(
            replyHandler,
            MESSAGE.SEND_MERCHANT_CUSTOM_INFO.code
        ).apply {
            data = Bundle().apply {
                classLoader = TransactionMessage::class.java.classLoader
                putParcelable(
                    "PARCELABLE_MERCHANT_KERNEL_SEND_MERCHANT_INFO",
                    transactionMessage
                )
                putString("STRING_CONNECTOR_SDK_VERSION", connectorSdkVersion)
            }
            this.replyTo = replyTo
        }
        KiCThinClientImpl.mKernelMessenger.send(messageSendMerchantInfo)
    } catch (e: RemoteException) {
        // Only a RemoteException from the send is caught here. The failure is emitted into the
        // channel rather than rethrown, so the collector receives it as an ordinary OnFailure
        // message carrying the reason code held in KiCThinClientImpl.
        val failureReasonCode = KiCThinClientImpl.failureReasonCode

        ConnectorLog.e(
            "SDK_CONNECTOR",
            "sendMerchantInfoFlow :: Exception :: Reason Code : $failureReasonCode Message : Failed to send Transaction message}"
        )
        channelFlow.send(
            TransactionResponseMessage(
                reasonCode = failureReasonCode,
                actionStatus = TransactionActionStatus.OnFailure.toString()
            )
        )
        e.printStackTrace()
    }
    // Keep the flow open until its collector cancels it.
    awaitCancellation()
}
