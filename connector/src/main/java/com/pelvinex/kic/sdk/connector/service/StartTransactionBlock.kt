/*
 * Starts a payment transaction against a kernel service and streams the outcome as
 * TransactionResponseMessage values into the calling producer's channel. It first rejects the
 * request if the device needs migration or the activity is in multi-window mode. Otherwise it
 * builds a TransactionMessage and sends it through the kernel Messenger, either straight away when
 * a bound messenger already exists or after binding the service. Replies come back on IO
 * coroutines through reply handlers that also receive the producer. Shared state on
 * KiCThinClientImpl (hasOngoingTransaction, the disconnect callback, start time) is set here and
 * cleared in finally, which runs once the collector cancels the wait.
 */
package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.common.ipc.TransactionMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import com.pelvinex.kic.sdk.common.status.TransactionType
import com.pelvinex.kic.sdk.connector.common.util.ConnectorUtil
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.LinkedHashMap

// callerScope is the scope the transaction runs in; it is handed to the config callback.
internal suspend fun ProducerScope<TransactionResponseMessage>.startTransactionBlock(
    activity: Activity,
    transaction: Transaction,
    callerScope: CoroutineScope) {

    // Records the time at entry. It is recorded again just before the kernel is reached.
    KiCThinClientImpl.transactionStartTime = Calendar.getInstance().timeInMillis
    var thinClientToKernelMsg: Message? = null
    // Created before the try so the finally block can always unregister it, whichever path ends
    // the call.
    val deviceActivityCallbacks = SplitScreenConfigCallback(activity, callerScope, this)
    try {
        KiCThinClientImpl.setAppFirstInstallTimestamp(activity.applicationContext)

        ConnectorLog.v("SDK_CONNECTOR",
            "startTransaction ::  ${Thread.currentThread().name} ")

        // Reset for each new transaction, so a value left over from an earlier run does not carry
        // into this one.
        KiCThinClientImpl.mIsKernelNFCActivityStartInitiated = false

        val isDeviceMigrationNeededAtTransactionTime = ConnectorUtil.isDeviceMigrationNeeded(activity.applicationContext)

        if (isDeviceMigrationNeededAtTransactionTime) {
            ConnectorLog.w("SDK_CONNECTOR",
                "startTransaction ::  Device Migration Needed ")
            // The failure is reported with the key-rotation status code. awaitCancellation then
            // keeps the channel open until the collector cancels, so no later step runs.
            send(TransactionResponseMessage("", null, "",
                TransactionActionStatus.OnFailure.toString(),
                ThinClientPrepareStatus.KeyRotationNeeded.code))
            awaitCancellation()
        }

        if (activity.isInMultiWindowMode) {
            send(TransactionResponseMessage("", null, "",
                TransactionActionStatus.OnFailure.toString(),
                TransactionStatus.TransactionWindowFocusChanged.code))
            // Returning still runs the finally block, so the shared ongoing flag ends up false.
            return
        }else {
            activity.registerComponentCallbacks(deviceActivityCallbacks)
        }

        val totalAmount = transaction.amount
        val cashBackAmount = transaction.cashback
        val tip = transaction.tip
        // A null transaction type is passed on as an empty string, not as null.
        val transactionType = TransactionType.from(transaction.transactionType ?: "")
        val merchantTransactionId = transaction.merchantTransactionID
        val customData = transaction.merchantCustomInfo
        val isoCountry = transaction.isoCountry
        val isoLanguage = transaction.isoLanguage
        val aboutMerchant = AboutMerchant(Process.myPid(), activity.applicationContext.packageName,"Start", "", KiCThinClientImpl.timestamp, "25.06.20")
        val buttonProperties = transaction.buttonProperties

        // Flatten the additional details into string values, keeping key order.
        val additionalDetails = transaction.additionalDetails?.let { details ->
            val detailsMap = LinkedHashMap<String, String>()
            // Each key's value is stored as a string, with an empty string as the fallback for
            // that key.
            details.keys().forEach { key -> detailsMap[key] = details.optString(key, "") }
            detailsMap
        }

        val transactionMessage = TransactionMessage(
            totalAmount, cashBackAmount, tip, transactionType,
            aboutMerchant, merchantTransactionId, customData, isoLanguage, isoCountry, buttonProperties, additionalDetails)

        // Set globally so a service disconnect during this transaction is routed to this producer.
        // It runs in a fresh IO scope, not in callerScope.
        KiCThinClientImpl.onServiceDisconnectedForOngoingTransaction = {
            CoroutineScope(Dispatchers.IO).launch {
                this@startTransactionBlock.startTransactionDisconnectHandler()
            }
        }

        ConnectorLog.v("SDK_CONNECTOR",
            "mIsKernelServiceBound: ${KiCThinClientImpl.mIsKernelServiceBound}")

        KiCThinClientImpl.transactionStartTime = Calendar.getInstance().timeInMillis
        KiCThinClientImpl.printCurrentTime("StartTransaction start time")
        // Both the bound flag and a non-null messenger are required before the existing connection
        // is reused.
        val isAlreadyBound =
            KiCThinClientImpl.mIsKernelServiceBound && KiCThinClientImpl.mKernelMessenger != null

        if (isAlreadyBound) {
            // The first lambda receives the version response and the second receives the
            // transaction reply bundle. Each one launches a coroutine so that the suspend
            // handlers, which send into this producer, can run outside the message handler.
            val thinClientToKernelMessageHandler = KiCThinClientImpl.kernelMessageHandler(
                { sdkVersionResponseMsg ->
                    CoroutineScope(Dispatchers.IO).launch {
                        transactionFailureHandler(sdkVersionResponseMsg,this@startTransactionBlock)
                    }
                },
                { transactionResponseBundle ->
                    CoroutineScope(Dispatchers.IO).launch {
                        transactionBundleAlreadyBoundHandler(transactionResponseBundle,
                            activity,
                            deviceActivityCallbacks,
                            this@startTransactionBlock)
                    }
                }
            )
            // The kernel replies through this messenger, since it is set as replyTo below.
            val thinClientMessenger = Messenger(thinClientToKernelMessageHandler)
            thinClientToKernelMsg = Message.obtain(
                thinClientToKernelMessageHandler,
                MESSAGE.START_TRANSACTION.code)
            val bundle = Bundle()
            // Setting the class loader lets the bundle rebuild TransactionMessage from its parcel.
            bundle.classLoader = TransactionMessage::class.java.classLoader
            bundle.putParcelable(
                "PARCELABLE_MERCHANT_KERNEL_TRANSACTION",
                transactionMessage
            )
            bundle.putString(
                "STRING_CONNECTOR_SDK_VERSION",
                "25.06.20"
            )
            thinClientToKernelMsg.apply {
                data = bundle
                replyTo = thinClientMessenger
            }
            // Set before sending. If the send throws a RemoteException, the catch block clears the
            // flag again.
            KiCThinClientImpl.hasOngoingTransaction = true
            KiCThinClientImpl.mKernelMessenger?.send(thinClientToKernelMsg)
            // Suspends until the collector cancels. All results from now on arrive through the
            // handlers launched above.
            awaitCancellation()
        }

        // Reached only when no usable bound messenger exists.
        val bindSuccess = KiCThinClientImpl.doBindService(activity.applicationContext)

        // Same send sequence as the bound case, but replies go to the bind-path handler variants.
        if (bindSuccess) {
            val thinClientToKernelMessageHandler = KiCThinClientImpl.kernelMessageHandler(
                { sdkVersionResponseMsg ->
                    CoroutineScope(Dispatchers.IO).launch {
                        // On this path version responses go to transactionErrorHandler instead of
                        // transactionFailureHandler.
                        this@startTransactionBlock.transactionErrorHandler(sdkVersionResponseMsg)
                    }
                },
                { transactionResponseBundle ->
                    CoroutineScope(Dispatchers.IO).launch {
                        transactionBundleWithBindHandler(transactionResponseBundle,
                            activity,
                            deviceActivityCallbacks,
                            this@startTransactionBlock)
                    }
                })
            val thinClientMessenger = Messenger(thinClientToKernelMessageHandler)
            thinClientToKernelMsg = Message.obtain(
                thinClientToKernelMessageHandler,
                MESSAGE.START_TRANSACTION.code)
            val bundle = Bundle()
            bundle.classLoader = TransactionMessage::class.java.classLoader
            bundle.putParcelable(
                "PARCELABLE_MERCHANT_KERNEL_TRANSACTION",
                transactionMessage)
            bundle.putString(
                "STRING_CONNECTOR_SDK_VERSION",
                "25.06.20")
            thinClientToKernelMsg.apply {
                data = bundle
                replyTo = thinClientMessenger
            }
            KiCThinClientImpl.hasOngoingTransaction = true
            KiCThinClientImpl.mKernelMessenger?.send(thinClientToKernelMsg)
            awaitCancellation()
        }

        // Binding failed, so the cause is taken from KiCThinClientImpl's failure reason code and
        // reported to the collector.
        KiCThinClientImpl.hasOngoingTransaction = false
        val failedReason = KiCThinClientImpl.getFailureReasonCode()
        send(
            TransactionResponseMessage("", null, "",
                TransactionActionStatus.OnFailure.toString(),
                failedReason))
        awaitCancellation()
    } catch (remEx: RemoteException) {
        KiCThinClientImpl.hasOngoingTransaction = false
        val failedReason = KiCThinClientImpl.getFailureReasonCode()
        ConnectorLog.e("SDK_CONNECTOR",
            "startTransactionAndWait :: Exception :: Reason Code : $failedReason Message : Failed to send Transaction message}")
        send(
            TransactionResponseMessage("", null, "",
                TransactionActionStatus.OnFailure.toString(),
                failedReason))
        remEx.printStackTrace()
    } finally {
        // A failed send, a failed bind or the collector's cancel ends the transaction here, so
        // the config callbacks no longer hold the activity and none is ongoing.
        activity.unregisterComponentCallbacks(deviceActivityCallbacks)
        KiCThinClientImpl.hasOngoingTransaction = false
    }
    // Reached only after the RemoteException path. It keeps the channel open so the collector can
    // still read the failure message before it cancels.
    awaitCancellation()
}
