/*
 * Starts a payment transaction against a bound kernel service and streams every outcome as a
 * TransactionResponseMessage into the caller's ProducerScope. startTransactionFlow checks device
 * migration and multi-window mode, registers a ConfigCallback, builds the TransactionMessage and
 * reuses or creates the service binding. sendStartTransaction then posts a START_TRANSACTION
 * message whose replyTo handler forwards kernel replies to the handle functions on IO coroutines.
 * The caller stays suspended in awaitCancellation until the collector cancels. The whole flow
 * relies on shared flags in KiCThinClientImpl, chiefly hasOngoingTransaction, which the finally
 * block clears on every exit.
 */
package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.common.ipc.TransactionMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import com.pelvinex.kic.sdk.connector.common.util.ConnectorUtil
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

/**
 * Runs the start-transaction workflow and streams the results to the caller
 * through the supplied [ProducerScope].
 */
internal suspend fun startTransactionFlow(
    scope: CoroutineScope,
    activity: Activity,
    channelFlow: ProducerScope<TransactionResponseMessage>,
    transaction: Transaction
) {
    // Created before the try so the finally block can unregister it on every exit path.
    val configCallback = ConfigCallback(activity, scope, channelFlow)
    try {
        KiCThinClientImpl.setAppFirstInstallTimestamp(activity.applicationContext)

        ConnectorLog.v("SDK_CONNECTOR", "startTransaction ::  ${Thread.currentThread().name} ")
        // Resets the shared flag so the state of an earlier transaction does not carry into this
        // one.
        KiCThinClientImpl.mIsKernelNFCActivityStartInitiated = false

        if (ConnectorUtil.isDeviceMigrationNeeded(activity.applicationContext)) {
            ConnectorLog.w("SDK_CONNECTOR", "startTransaction ::  Device Migration Needed ")
            channelFlow.send(
                TransactionResponseMessage(
                    actionStatus = TransactionActionStatus.OnFailure.toString(),
                    statusCode = ThinClientPrepareStatus.KeyRotationNeeded.code
                )
            )
            // Suspends instead of returning, so the failure stays deliverable until the collector
            // cancels, and the finally block still runs then.
            awaitCancellation()
        }

        // Multi-window mode fails the transaction at once, and the config callback is not
        // registered.
        if (activity.isInMultiWindowMode) {
            channelFlow.send(
                TransactionResponseMessage(
                    actionStatus = TransactionActionStatus.OnFailure.toString(),
                    statusCode = TransactionStatus.TransactionWindowFocusChanged.code
                )
            )
            return
        } else {
            activity.registerComponentCallbacks(configCallback)
        }

        // The currency code travels only in the trailing map, under the key "currencyCode", rather
        // than as a positional field.
        val transactionMessage = TransactionMessage(
            transaction.amount,
            transaction.cashback,
            transaction.tip,
            transaction.transactionType,
            AboutMerchant(
                android.os.Process.myPid(),
                activity.applicationContext.packageName,
                value = "Start",
                processTime = KiCThinClientImpl.timestamp,
                sdkVersion = "25.06.10"
            ),
            transaction.merchantTransactionID,
            transaction.merchantCustomInfo,
            transaction.isoLanguage,
            transaction.isoCountry,
            transaction.buttonProperties,
            mapOf("currencyCode" to transaction.currencyCode)
        )

        // Installed before any bind or send, so a service disconnect during this transaction is
        // reported into this channel. The IO scope is not tied to the scope parameter.
        KiCThinClientImpl.onServiceDisconnectedForOngoingTransaction = {
            CoroutineScope(Dispatchers.IO).launch {
                handleServiceDisconnected(channelFlow)
            }
        }

        ConnectorLog.v(
            "SDK_CONNECTOR",
            "mIsKernelServiceBound: ${KiCThinClientImpl.mIsKernelServiceBound}"
        )
        // Recorded before binding, so any bind time counts toward the transaction's elapsed time.
        KiCThinClientImpl.setTransactionStartTime(Calendar.getInstance().timeInMillis)
        KiCThinClientImpl.printCurrentTime("StartTransaction start time")

        // The existing binding is reused only when both the bound flag and the messenger are set;
        // otherwise a fresh bind is attempted.
        if (KiCThinClientImpl.mIsKernelServiceBound && KiCThinClientImpl.mKernelMessenger != null) {
            sendStartTransaction(activity, configCallback, channelFlow, transactionMessage)
            // Keeps the producer open so kernel replies, which arrive later through the reply
            // handler, can still be sent.
            awaitCancellation()
        } else {
            val isBound = KiCThinClientImpl.doBindService(activity.applicationContext)
            if (isBound) {
                sendStartTransaction(activity, configCallback, channelFlow, transactionMessage)
                awaitCancellation()
            } else {
                // Cleared before reporting so a caller reacting to the failure can start a new
                // transaction.
                KiCThinClientImpl.hasOngoingTransaction = false
                val failureReasonCode = KiCThinClientImpl.getFailureReasonCode()
                channelFlow.send(
                    TransactionResponseMessage(
                        actionStatus = TransactionActionStatus.OnFailure.toString(),
                        statusCode = failureReasonCode
                    )
                )
                awaitCancellation()
            }
        }
    } catch (e: RemoteException) {
        // Reached when Messenger.send in sendStartTransaction fails, after it had already set
        // hasOngoingTransaction to true.
        KiCThinClientImpl.hasOngoingTransaction = false

        val failureReasonCode = KiCThinClientImpl.getFailureReasonCode()
        ConnectorLog.e(
            "SDK_CONNECTOR",
            "startTransactionAndWait :: Exception :: Reason Code : $failureReasonCode " +
                "Message : Failed to send Transaction message}"
        )
        channelFlow.send(
            TransactionResponseMessage(
                actionStatus = TransactionActionStatus.OnFailure.toString(),
                statusCode = failureReasonCode
            )
        )
        e.printStackTrace()
        awaitCancellation()
    } finally {
        // A failed send, a failed bind or the collector's cancel ends the transaction here.
        activity.unregisterComponentCallbacks(configCallback)
        KiCThinClientImpl.hasOngoingTransaction = false
    }
}

/**
 * Sends [TransactionMessage] to kernel service to initiate Transaction
 */
private fun sendStartTransaction(
    activity: Activity,
    configCallback: ConfigCallback,
    channelFlow: ProducerScope<TransactionResponseMessage>,
    transactionMessage: TransactionMessage,
) {
    // Each callback launches its own IO coroutine, so the message handler returns at once instead
    // of suspending on channel sends.
    val kernelMessageHandler = KiCThinClientImpl.kernelMessageHandler(
        { sdkVersion ->
            CoroutineScope(Dispatchers.IO).launch {
                handleKernelSdkVersion(sdkVersion, channelFlow)
            }
        },
        { resultBundle ->
            CoroutineScope(Dispatchers.IO).launch {
                handleKernelBundle(resultBundle, activity, configCallback, channelFlow)
            }
        }
    )

    // The kernel answers through this messenger, so its replies come back to kernelMessageHandler.
    val replyMessenger = Messenger(kernelMessageHandler)
    Message.obtain(kernelMessageHandler, MESSAGE.START_TRANSACTION.code).apply {
        data = Bundle().apply {
            // Sets the loader used when the parcelable is read back from the bundle, so
            // TransactionMessage can be resolved.
            classLoader = TransactionMessage::class.java.classLoader
            putParcelable("PARCELABLE_MERCHANT_KERNEL_TRANSACTION", transactionMessage)
            putString("STRING_CONNECTOR_SDK_VERSION", "25.06.10")
        }
        replyTo = replyMessenger
        // Set before the send, so a RemoteException leaves it true until the caller's catch block
        // resets it.
        KiCThinClientImpl.hasOngoingTransaction = true
        KiCThinClientImpl.mKernelMessenger.send(this)
    }
}
