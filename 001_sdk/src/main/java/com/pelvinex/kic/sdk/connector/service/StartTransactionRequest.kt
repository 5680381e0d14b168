/*
 * Runs one start-transaction request as a suspending block and reports every outcome through a
 * producer channel of TransactionResponseMessage. A pending device migration or multi-window mode
 * sends a failure before anything reaches the kernel. Otherwise it builds a TransactionMessage,
 * installs a disconnect handler and sends the message to the kernel messenger, binding the service
 * first when it is not bound. Replies come back through a Handler-backed Messenger to one of two
 * response callbacks, and state is shared through KiCThinClientImpl flags such as
 * hasOngoingTransaction and mIsKernelServiceBound.
 */
package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.os.Bundle
import android.os.Handler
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
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import com.pelvinex.kic.sdk.connector.data.Transaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ProducerScope

/**
 * Implements the suspending CoroutineScope function type, so an instance can be handed over as a
 * block body while the activity supplies context and receives the component callbacks.
 */
internal class StartTransactionRequest(
    private val activity: Activity,
    private val producer: ProducerScope<TransactionResponseMessage>,
    private val transaction: Transaction
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Set app first install timestamp.
            KiCThinClientImpl.setAppFirstInstallTimestamp(activity.applicationContext)
            // Reset before any check, so even the early failure paths leave this flag false.
            KiCThinClientImpl.mIsKernelNFCActivityStartInitiated = false

            // A pending device migration fails the transaction
            if (KiCThinClientImpl.isDeviceMigrationNeeded(activity.applicationContext)) {
                producer.send(
                    TransactionResponseMessage(
                        status = "Failure",
                        statusCode = ThinClientPrepareStatus.KeyRotationNeeded.code
                    )
                )
            } else {
                // Created before the multi-window check but registered only after it, so the early
                // return below leaves nothing registered on the activity.
                val callbacks = StartTransactionConfigCallbacks(activity, scope)

                // Transactions are not supported in multi-window mode
                if (activity.isInMultiWindowMode) {
                    producer.send(
                        TransactionResponseMessage(
                            status = "Failure",
                            statusCode = TransactionStatus.TransactionWindowFocusChanged.code
                        )
                    )
                    // Returns straight out of invoke, unlike the other failure paths, which fall
                    // through to awaitCancellation.
                    return
                }

                // Registered before the message is sent, so the callbacks are in place by the time
                // either response handler receives them.
                activity.registerComponentCallbacks(callbacks)
                val amount = transaction.amount
                val cashback = transaction.cashback
                val tip = transaction.tip
                val transactionType = transaction.transactionType
                val merchantTransactionID = transaction.merchantTransactionID
                val merchantCustomInfo = transaction.merchantCustomInfo
                val isoCountry = transaction.isoCountry
                val isoLanguage = transaction.isoLanguage

                // Identifies the caller to the kernel by process id, package name, the "Start"
                // action and the recorded process start timestamp.
                val sdkInfo = AboutMerchant(
                    Process.myPid(),
                    activity.applicationContext.packageName,
                    "Start",
                    processStartTime = KiCThinClientImpl.timestamp,
                    mri = "24.08.03"
                )
                val buttonProperties = transaction.buttonProperties
                val additionalDetails = transaction.additionalDetails
                val transactionMessage = TransactionMessage(
                    amount, cashback, tip, transactionType, sdkInfo,
                    merchantTransactionID, merchantCustomInfo, isoLanguage, isoCountry,
                    buttonProperties, additionalDetails
                )

                KiCThinClientImpl.onServiceDisconnectedForOngoingTransaction = // When the kernel service goes away unexpectedly, consider it as transaction failure
                    StartTransactionServiceDisconnectHandler(producer)

                // The bound state picks which response handler receives the kernel's reply.
                if (KiCThinClientImpl.mIsKernelServiceBound) { //Check whether Kernel service is connected
                    startTransaction(
                        transactionMessage,
                        // Callback called when kernel sends back the transaction response
                        TransactionResponseAlreadyBoundHandler(
                            activity,
                            callbacks,
                            producer
                        )
                    )
                } else {
                    // A response coming back over a freshly bound service is handled by its own
                    // callback.
                    if (KiCThinClientImpl.doBindService(activity.applicationContext)) {
                        startTransaction(
                            transactionMessage,
                            // Callback called when kernel sends back the transaction response
                            TransactionResponseWithBindHandler(activity, callbacks, producer)
                        )
                    } else {
                        KiCThinClientImpl.hasOngoingTransaction = false // Service could not be bound, reset the transaction state
                        // The same code fills both statusCode and the display message text, so the
                        // caller sees it twice.
                        val failureReasonCode = KiCThinClientImpl.getFailureReasonCode()
                        producer.send(
                            TransactionResponseMessage(
                                status = "Failure",
                                statusCode = failureReasonCode,
                                displayMessages = mutableListOf(DisplayMessage(
                                    failureReasonCode.toString(),
                                    "1900"))
                            )
                        )
                    }
                }
            }
        } catch (e: RemoteException) {
            // startTransaction sets this flag to true before sending, so a send that throws would
            // otherwise leave a transaction marked as ongoing.
            KiCThinClientImpl.hasOngoingTransaction = false
            val failureReasonCode = KiCThinClientImpl.getFailureReasonCode()
            // Here the status code is ConnectorSendError, while the display message still carries
            // getFailureReasonCode.
            producer.send(
                TransactionResponseMessage(
                    status = "Failure",
                    statusCode = ConnectorStatus.ConnectorSendError.code,
                    displayMessages = mutableListOf(DisplayMessage(
                         failureReasonCode.toString(),
                        "1900"))
                )
            )
            e.printStackTrace()
        }
        // Keeps the block suspended until cancelled, so responses that the handlers send later can
        // still reach the producer.
        awaitCancellation()
    }

    @Throws(RemoteException::class)
    private fun startTransaction(
        transactionMessage: TransactionMessage?, callback: (Bundle) -> Unit
    ) {
        // Replies addressed to replyMessenger are delivered to this handler, which passes their
        // Bundle to callback.
        val handler: Handler = KiCThinClientImpl.KernelMessageHandler(callback)
        val replyMessenger = Messenger(handler)
        val msg = Message.obtain(handler, MESSAGE.START_TRANSACTION.code)
        val bundle = Bundle()
        // Sets the class loader so the TransactionMessage parcelable can be unmarshalled from the
        // bundle.
        bundle.classLoader = TransactionMessage::class.java.classLoader
        bundle.putParcelable("PARCELABLE_MERCHANT_KERNEL_TRANSACTION", transactionMessage)
        msg.data = bundle
        msg.replyTo = replyMessenger
        // Set before the send; if send throws RemoteException, the catch in invoke sets it back to
        // false.
        KiCThinClientImpl.hasOngoingTransaction = true
        KiCThinClientImpl.mKernelMessenger.send(msg)
    }
}
