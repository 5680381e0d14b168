/*
 * Unpacks response messages that arrive as Parcelables inside Bundles, with one method per message
 * kind and a fixed key for each. Each method first points the Bundle's class loader at the loader
 * of the expected class, then checks for its key and reads the value. The eligibility, initialize,
 * enroll, transaction and key-rotation parsers fall back to a default-constructed message when the
 * key is absent or its value is null, so they never return null. The partial-transaction,
 * pending-intent, start-up and transaction-config parsers return null in those cases instead. The
 * object holds no state of its own, so the methods can be called in any order.
 */
package com.pelvinex.kic.sdk.connector.message

import android.app.PendingIntent
import android.os.Bundle

import com.pelvinex.kic.sdk.common.ipc.EligibilityResponseMessage
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.common.ipc.StartUpSdkResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage

/**
 * Every method changes the classLoader of the Bundle it is given, so the Bundle keeps that loader
 * after the call returns.
 */
internal object KernelMessageParser {

    /**
     * A missing key and a key holding null both give a default EligibilityResponseMessage, so the
     * caller cannot tell either case apart from an empty message that was actually sent.
     */
    fun parseEligibilityResponseMessage(receivedBundle: Bundle): EligibilityResponseMessage {
        // The loader has to be set before containsKey or getParcelable, because Bundle unparcels
        // its contents lazily on first access and needs a loader that can resolve the SDK's
        // message class.
        receivedBundle.classLoader = EligibilityResponseMessage::class.java.classLoader
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_ELIGIBILITY")) {
            var eligibilityResponse = receivedBundle.getParcelable<EligibilityResponseMessage>(
                "PARCELABLE_KERNEL_MERCHANT_ELIGIBILITY"
            ) ?: EligibilityResponseMessage()
            eligibilityResponse.statusCode?.let {
                eligibilityResponse = eligibilityResponse.copy(statusCode = eligibilityResponse.statusCode)
            }
            eligibilityResponse
        } else {
            EligibilityResponseMessage()
        }
    }

    fun parseInitializeResponseMessage(receivedBundle: Bundle): InitializeResponseMessage {
        receivedBundle.classLoader = InitializeResponseMessage::class.java.classLoader
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_INITIALIZATION")) {
            var initResponse = receivedBundle.getParcelable<InitializeResponseMessage>(
                "PARCELABLE_KERNEL_MERCHANT_INITIALIZATION"
            ) ?: InitializeResponseMessage()
            initResponse.errorMessage?.let {
                initResponse = initResponse.copy(errorMessage = initResponse.errorMessage)
            }
            initResponse
        } else {
            InitializeResponseMessage()
        }
    }

    fun parseEnrolledResponseMessage(receivedBundle: Bundle): EnrolledResponseMessage {
        receivedBundle.classLoader = EnrolledResponseMessage::class.java.classLoader
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_ENROLL")) {
            var enrolledResponseMessage = receivedBundle.getParcelable<EnrolledResponseMessage>(
                "PARCELABLE_KERNEL_MERCHANT_ENROLL"
            ) ?: EnrolledResponseMessage()
            enrolledResponseMessage.statusCode?.let {
                enrolledResponseMessage = enrolledResponseMessage.copy(statusCode = enrolledResponseMessage.statusCode)
            }
            enrolledResponseMessage
        } else {
            EnrolledResponseMessage()
        }
    }

    /**
     * Reads the same key as parsePartialTransactionResponseMessage but never returns null: a
     * default TransactionResponseMessage stands in when the value is missing.
     */
    fun parseTransactionResponseMessage(receivedBundle: Bundle): TransactionResponseMessage {
        receivedBundle.classLoader = TransactionResponseMessage::class.java.classLoader
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_TRANSACTION")) {
            var transactionResponse = receivedBundle.getParcelable<TransactionResponseMessage>(
                "PARCELABLE_KERNEL_MERCHANT_TRANSACTION"
            ) ?: TransactionResponseMessage()
            transactionResponse.statusCode?.let {
                transactionResponse = transactionResponse.copy(statusCode = transactionResponse.statusCode)
            }
            transactionResponse
        } else {
            TransactionResponseMessage()
        }
    }

    /**
     * Returns null rather than a default object when the key is absent or its value is null, so a
     * missing message stays distinguishable from an empty one.
     */
    fun parsePartialTransactionResponseMessage(receivedBundle: Bundle): TransactionResponseMessage? {
        receivedBundle.classLoader = TransactionResponseMessage::class.java.classLoader
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_TRANSACTION")) {
            receivedBundle.getParcelable<TransactionResponseMessage>(
                "PARCELABLE_KERNEL_MERCHANT_TRANSACTION"
            )
        } else {
            null
        }
    }

    fun parsePendingIntentForActivityStartRequestMessage(receivedBundle: Bundle): PendingIntent? {
        // PendingIntent is a framework class, so the framework's own loader is used here; the
        // result is null when the key is absent or holds null.
        receivedBundle.classLoader = PendingIntent::class.java.classLoader
        return if (receivedBundle.containsKey("PENDING_INTENT_NFC_ACTIVITY_START")) {
            receivedBundle.getParcelable<PendingIntent>("PENDING_INTENT_NFC_ACTIVITY_START")
        } else {
            null
        }
    }

    /**
     * Returns null when the key is absent or its value is null; no default message is built.
     */
    fun parseStartUpSdkResponseMessage(receivedBundle: Bundle): StartUpSdkResponseMessage? {
        receivedBundle.classLoader = StartUpSdkResponseMessage::class.java.classLoader
        var startUpSdkResponseMessage = if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_START_UP_SDK")) {
            receivedBundle.getParcelable<StartUpSdkResponseMessage>(
                "PARCELABLE_KERNEL_MERCHANT_START_UP_SDK"
            )
        } else {
            null
        }

        startUpSdkResponseMessage?.statusCode?.let {
            startUpSdkResponseMessage = startUpSdkResponseMessage!!.copy(
                statusCode = startUpSdkResponseMessage!!.statusCode
            )
        }

        return startUpSdkResponseMessage
    }

    /**
     * Follows the same null-on-missing rule as parseStartUpSdkResponseMessage, with no default
     * object.
     */
    fun parseTransactionConfigResponseMessage(receivedBundle: Bundle): TransactionConfigResponseMessage? {
        receivedBundle.classLoader = TransactionConfigResponseMessage::class.java.classLoader
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_TRANSACTION_CONFIG")) {
            receivedBundle.getParcelable<TransactionConfigResponseMessage>(
                "PARCELABLE_KERNEL_MERCHANT_TRANSACTION_CONFIG"
            )
        } else {
            null
        }
    }

    /**
     * Follows the default-on-missing pattern of parseEligibilityResponseMessage, using the
     * key-rotation key.
     */
    fun parseKeyRotationResponseMessage(receivedBundle: Bundle): KeyRotationResponseMessage {
        receivedBundle.classLoader = KeyRotationResponseMessage::class.java.classLoader
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_KEY_ROTATION")) {
            var keyRotationResponseMessage = receivedBundle.getParcelable<KeyRotationResponseMessage>(
                "PARCELABLE_KERNEL_MERCHANT_KEY_ROTATION"
            ) ?: KeyRotationResponseMessage()
            keyRotationResponseMessage.statusCode?.let {
                keyRotationResponseMessage = keyRotationResponseMessage.copy(statusCode = keyRotationResponseMessage.statusCode)
            }
            keyRotationResponseMessage
        } else {
            KeyRotationResponseMessage()
        }
    }
}
