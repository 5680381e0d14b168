/*
 * Starts a kernel payment transaction for an activity and streams its results into the producer
 * scope of a channel-based flow. The invoke operator runs on the IO dispatcher and checks for
 * device migration and multi-window mode. It then registers a configuration callback, builds a
 * TransactionMessage and sends it through KiCThinClientImpl's kernel messenger, binding the
 * service first when it is not yet bound. Replies come back through handlers made by
 * KiCThinClientImpl.kernelMessageHandler, which receive the same scope. Shared state is kept in
 * KiCThinClientImpl: the bound flag, the ongoing-transaction flag, the disconnect callback and the
 * messenger.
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
import com.pelvinex.kic.sdk.connector.common.util.ConnectorUtil
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withContext

/**
 *  KiC SDK (Thin Client) Connector Library
 *
 *  This Class is responsible for starting EMV kernel transaction.
 *
 */
internal class StartTransactionChannelBlock(private val activity: Activity, private val transaction: Transaction) {

    /**
     * Log tag used by every ConnectorLog call in this class.
     */
    private val tag = "SDK_CONNECTOR"

    /**
     * The result is delivered through scope rather than returned. After a send or an OnFailure
     * message, the block suspends in awaitCancellation so handlers can keep sending, and it ends
     * only when the collector cancels it. The multi-window path is the exception: it returns early
     * and completes after its single message.
     */
    suspend operator fun invoke(scope: ProducerScope<TransactionResponseMessage>) = withContext(Dispatchers.IO) {
        // Built before the try, so the failure paths below can unregister it; it is registered
        // only after the multi-window check passes.
        val transactionCallback = TransactionConfigCallback(activity, this, scope)
        try {
            KiCThinClientImpl.setAppFirstInstallTimestamp(activity.applicationContext)

            ConnectorLog.v(tag, "startTransaction :: " + " " + Thread.currentThread().name + " ")
            // Reset at every start, so a value left by an earlier transaction does not carry over
            // into this one.
            KiCThinClientImpl.mIsKernelNFCActivityStartInitiated = false

            // check if Key Rotation is needed
            val deviceMigrationNeeded = ConnectorUtil.isDeviceMigrationNeeded(activity.applicationContext)
            ConnectorLog.v(tag, "startTransaction :: " + " Device Migration Needed: " + deviceMigrationNeeded + " ")
            // When migration is needed, the else branch sends KeyRotationNeeded. Nothing is
            // registered or sent to the kernel in that case, so there is nothing to undo.
            if (!deviceMigrationNeeded) {
                /** Return ERROR if the Launching activity is in MultiWindowMode
                 */
                if (activity.isInMultiWindowMode) {
                    // The configuration callback is not registered yet, so this failure needs no
                    // cleanup. The status code is TransactionWindowFocusChanged.
                    scope.send(
                            TransactionResponseMessage(
                                    null,
                                    null,
                                    null,
                                    TransactionActionStatus.OnFailure.toString(),
                                    TransactionStatus.TransactionWindowFocusChanged.code
                            )
                    )
                    // Leaves withContext directly, skipping awaitCancellation, so invoke completes
                    // right after this message.
                    return@withContext
                }

                // Register for configuration changes
                activity.registerComponentCallbacks(transactionCallback)

                // AboutMerchant carries the process id, the package name and the "Start" action
                // string. It also carries the shared timestamp and the same version string that is
                // put in the bundle below. The !! throws a NullPointerException if the package
                // name is null.
                val transactionMessage = TransactionMessage(
                        transaction.amount,
                        transaction.cashback,
                        transaction.tip,
                        transaction.transactionType,
                        AboutMerchant(
                                Process.myPid(),
                                activity.applicationContext.packageName!!,
                                "Start",
                                null,
                                KiCThinClientImpl.timestamp,
                                "25.06.00"
                        ),
                        transaction.merchantTransactionID,
                        transaction.merchantCustomInfo,
                        transaction.isoLanguage,
                        transaction.isoCountry,
                        transaction.buttonProperties
                )

                // Installed before anything is sent, so a service disconnect during the
                // transaction reports to this scope.
                KiCThinClientImpl.onServiceDisconnectedForOngoingTransaction = disconnectCallback(scope)

                ConnectorLog.v(tag, "mIsKernelServiceBound: " + KiCThinClientImpl.mIsKernelServiceBound)
                // Both branches build an identical message. They differ only in the handler pair:
                // the kernel handlers when already bound, and the bind handlers right after
                // binding.
                if (KiCThinClientImpl.mIsKernelServiceBound) {
                    val kernelMsgHandler = KiCThinClientImpl.kernelMessageHandler(
                            kernelReplyHandler(scope),
                            kernelStatusHandler(activity, transactionCallback, scope)
                    )
                    val clientMessenger = Messenger(kernelMsgHandler)
                    val msg = Message.obtain(kernelMsgHandler, MESSAGE.START_TRANSACTION.code)
                    val bundle = Bundle()
                    // Sets the class loader that knows TransactionMessage, so the parcelable can
                    // be unmarshalled from the bundle.
                    bundle.classLoader = TransactionMessage::class.java.classLoader
                    bundle.putParcelable(
                            "PARCELABLE_MERCHANT_KERNEL_TRANSACTION",
                            transactionMessage
                    )
                    bundle.putString(
                            "STRING_CONNECTOR_SDK_VERSION",
                            "25.06.00"
                    )
                    msg.data = bundle
                    // replyTo routes the kernel's answers to kernelMsgHandler, which passes them
                    // to the reply and status handlers built with this scope.
                    msg.replyTo = clientMessenger

                    // Set before send. If send throws a RemoteException, the catch block sets it
                    // back to false.
                    KiCThinClientImpl.hasOngoingTransaction = true

                    KiCThinClientImpl.mKernelMessenger.send(msg)
                } else {
                    // Kernel service not bound yet: bind it first, then send the transaction
                    var isServiceBound = KiCThinClientImpl.doBindService(activity.applicationContext)
                    // A true result from doBindService leads straight to sending on
                    // mKernelMessenger, with the bind-specific handlers.
                    if (isServiceBound) {
                        val kernelMsgHandler = KiCThinClientImpl.kernelMessageHandler(
                            bindReplyHandler(scope),
                            bindStatusHandler(activity, transactionCallback, scope)
                        )
                        val clientMessenger = Messenger(kernelMsgHandler)
                        val msg = Message.obtain(
                                kernelMsgHandler,
                                MESSAGE.START_TRANSACTION.code
                        )
                        val bundle = Bundle()
                        bundle.classLoader = TransactionMessage::class.java.classLoader
                        bundle.putParcelable(
                                "PARCELABLE_MERCHANT_KERNEL_TRANSACTION",
                                transactionMessage
                        )
                        bundle.putString(
                                "STRING_CONNECTOR_SDK_VERSION",
                                "25.06.00"
                        )
                        msg.data = bundle
                        msg.replyTo = clientMessenger

                        KiCThinClientImpl.hasOngoingTransaction = true

                        KiCThinClientImpl.mKernelMessenger.send(msg)
                    } else {
                        // Binding failed, so no transaction was started: the flag must not report
                        // one and the configuration callback no longer holds the activity.
                        KiCThinClientImpl.hasOngoingTransaction = false
                        activity.unregisterComponentCallbacks(transactionCallback)

                        // The reason code comes from KiCThinClientImpl's shared state. It is the
                        // status code in the failure message.
                        val failureReasonCode = KiCThinClientImpl.getFailureReasonCode()
                        scope.send(
                                TransactionResponseMessage(
                                        null,
                                        null,
                                        null,
                                        TransactionActionStatus.OnFailure.toString(),
                                        failureReasonCode
                                )
                        )
                    }
                }
            } else {
                scope.send(
                        TransactionResponseMessage(
                                null,
                                null,
                                null,
                                TransactionActionStatus.OnFailure.toString(),
                                ThinClientPrepareStatus.KeyRotationNeeded.code
                        )
                )
            }
        } catch (e: RemoteException) {
            // A RemoteException from mKernelMessenger.send lands here. Cleanup matches the
            // failed-bind branch: the flag is cleared and the callback is unregistered. Other
            // exception types are not caught and propagate out of invoke.
            KiCThinClientImpl.hasOngoingTransaction = false
            activity.unregisterComponentCallbacks(transactionCallback)

            val failureReasonCode = KiCThinClientImpl.getFailureReasonCode()
            ConnectorLog.e(tag, "startTransactionAndWait :: Exception :: Reason Code : $failureReasonCode Message : Failed to send Transaction message}")
            scope.send(
                    TransactionResponseMessage(
                            null,
                            null,
                            null,
                            TransactionActionStatus.OnFailure.toString(),
                            failureReasonCode
                    )
            )
            e.printStackTrace()
        }

        // Keeps the producer open so kernel replies can still be sent through scope. It throws
        // CancellationException when the collector stops, so invoke never returns normally from
        // here.
        awaitCancellation()
    }
}
