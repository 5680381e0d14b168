/*
 * Turns Bundles received from the kernel into typed response messages, with one method per message
 * type and each type read from its own fixed key. Every method first sets the Bundle's class
 * loader to the class it expects, then checks for its key, reads the Parcelable stored under it
 * and logs the outcome through ConnectorLog with the "SDK_CONNECTOR" tag. The eligibility,
 * initialization, enrollment, transaction and key rotation readers never return null: a missing
 * key or a null stored value yields a default-constructed message instead. The PendingIntent,
 * start-up, transaction config and SDK version readers return null when their key is absent, so
 * callers of those must handle null. The object keeps no state between calls, so the methods can
 * be called in any order and on any Bundle.
 */
package com.pelvinex.kic.sdk.connector.message

import android.app.PendingIntent
import android.os.Bundle

import com.pelvinex.kic.sdk.common.ipc.EligibilityResponseMessage
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.StartUpSdkResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

internal object KernelMessageParser {

    /**
     * Returns a non-null EligibilityResponseMessage. A missing key and a key holding null both
     * produce a default-constructed message, so the caller sees the same type either way. Only the
     * log text tells the two paths apart.
     */
    fun parseEligibilityResponseMessage(receivedBundle: Bundle): EligibilityResponseMessage {
        // This must run before getParcelable. Unparcelling a custom Parcelable needs a class
        // loader that can see its class, and a Bundle arriving over IPC may not carry one, so
        // reading without this step can fail to find the class.
        receivedBundle.classLoader = EligibilityResponseMessage::class.java.classLoader
        return when {
            // containsKey is true even when the key maps to null, which is why the read below
            // still has a fallback.
            receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_ELIGIBILITY") -> {

                // Read the EligibilityResponseMessage from the bundle, falling back to an empty one
                val eligibilityResponseData: EligibilityResponseMessage =
                    receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_ELIGIBILITY")
                        ?: EligibilityResponseMessage()

                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "Successfully parsed EligibilityResponseMessage :: $eligibilityResponseData"
                )
                eligibilityResponseData

            }
            else -> {
                // When the key is absent, a default message keeps the return type non-null. It is
                // logged at verbose level, the same as a success.
                val eligibilityResponseData = EligibilityResponseMessage()
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "Failed to parse EligibilityResponseMessage :: $eligibilityResponseData"
                )
                eligibilityResponseData
            }
        }
    }

    /**
     * Follows the same steps as the eligibility reader, using the initialization key and
     * InitializeResponseMessage's class loader. A missing key or a null value gives a default
     * message.
     */
    fun parseInitializeResponseMessage(receivedBundle: Bundle): InitializeResponseMessage {
        receivedBundle.classLoader = InitializeResponseMessage::class.java.classLoader
        return when {
            receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_INITIALIZATION") -> {

                // Read the InitializeResponseMessage from the bundle, falling back to an empty one
                val initializationResponseData: InitializeResponseMessage =
                    receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_INITIALIZATION")
                        ?: InitializeResponseMessage()

                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "Successfully parsed InitializeResponseMessage :: $initializationResponseData"
                )
                initializationResponseData

            }
            else -> {
                val initializationResponseData = InitializeResponseMessage()
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "Failed to parse InitializeResponseMessage :: $initializationResponseData"
                )
                initializationResponseData
            }
        }
    }

    /**
     * Same pattern for enrollment results, so the caller always receives a usable
     * EnrolledResponseMessage.
     */
    fun parseEnrolledResponseMessage(receivedBundle: Bundle): EnrolledResponseMessage {
        receivedBundle.classLoader = EnrolledResponseMessage::class.java.classLoader
        return when {
            receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_ENROLL") -> {

                // Read the EnrolledResponseMessage from the bundle, falling back to an empty one
                val enrolledData: EnrolledResponseMessage =
                    receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_ENROLL")
                        ?: EnrolledResponseMessage()

                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "Successfully parsed EnrolledResponseMessage :: $enrolledData"
                )
                enrolledData

            }
            else -> {
                val enrolledResponseMessage = EnrolledResponseMessage()
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "Failed to parse EnrolledResponseMessage :: $enrolledResponseMessage"
                )
                enrolledResponseMessage
            }
        }
    }

    /**
     * Same pattern for transaction results. A present key with a null value falls back to a
     * default TransactionResponseMessage, but it still logs as a successful parse.
     */
    fun parseTransactionResponseMessage(receivedBundle: Bundle): TransactionResponseMessage {
        receivedBundle.classLoader = TransactionResponseMessage::class.java.classLoader
        return when {
            receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_TRANSACTION") -> {

                // Read the TransactionResponseMessage from the bundle, falling back to an empty one
                val transactionResponseMessage: TransactionResponseMessage =
                    receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_TRANSACTION") ?: TransactionResponseMessage()

                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "Successfully parsed TransactionResponseMessage :: $transactionResponseMessage"
                )
                transactionResponseMessage

            }
            else -> {
                val transactionResponseMessage = TransactionResponseMessage()
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "Failed to parse TransactionResponseMessage :: $transactionResponseMessage"
                )
                transactionResponseMessage
            }
        }
    }

    /**
     * Returns the PendingIntent the kernel supplied for starting an activity, or null. The result
     * is null when the key is missing, and also when the key is present but holds null. In the
     * second case the success line is still logged.
     */
    fun parsePendingIntentForActivityStartRequestMessage(receivedBundle: Bundle): PendingIntent? {
        var pendingIntentForActivityStart: PendingIntent?
        receivedBundle.classLoader = PendingIntent::class.java.classLoader

        if (receivedBundle.containsKey("PENDING_INTENT_NFC_ACTIVITY_START")) {
            pendingIntentForActivityStart = receivedBundle.getParcelable("PENDING_INTENT_NFC_ACTIVITY_START")
            ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed PendingIntent for Activity start from Kernel data :: $pendingIntentForActivityStart")
        } else {
            // Unlike the message readers, a missing PendingIntent is logged at error level.
            pendingIntentForActivityStart = null
            ConnectorLog.e("SDK_CONNECTOR", "Failed to parse PendingIntent for Activity start request message!")
        }

        return pendingIntentForActivityStart
    }

    /**
     * Nullable result: the variable starts as null and is only replaced when the start-up key
     * exists. Callers must check for null rather than expect a default.
     */
    fun parseStartUpSdkResponseMessage(receivedBundle: Bundle): StartUpSdkResponseMessage? {
        var startUpSdkResponseMessage: StartUpSdkResponseMessage? = null
        receivedBundle.classLoader = StartUpSdkResponseMessage::class.java.classLoader
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_START_UP_SDK")) {

            // Read the StartUpSdkResponseMessage from the bundle
            startUpSdkResponseMessage = receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_START_UP_SDK")
            ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed StartUpSdkResponseMessage :: $startUpSdkResponseMessage")

        } else {
            // At this point the variable is still null, so the interpolated value in this log line
            // is always printed as null.
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse StartUpSdkResponseMessage :: $startUpSdkResponseMessage")
        }
        return startUpSdkResponseMessage
    }

    /**
     * Reads the transaction configuration with the same nullable contract as the start-up reader.
     * An absent key returns null and a present key returns whatever getParcelable yields.
     */
    fun parseTransactionConfigResponseMessage(receivedBundle: Bundle): TransactionConfigResponseMessage? {
        var transactionConfigResponseMessage: TransactionConfigResponseMessage? = null
        receivedBundle.classLoader = TransactionConfigResponseMessage::class.java.classLoader
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_TRANSACTION_CONFIG")) {
            transactionConfigResponseMessage = receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_TRANSACTION_CONFIG")
            ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed TransactionConfigResponseMessage :: $transactionConfigResponseMessage")
        } else {
            // No value is included in this log line, since none was read.
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse TransactionConfigResponseMessage")
        }

        return transactionConfigResponseMessage
    }

    /**
     * Key rotation uses the non-null contract. If no rotation data was sent, the caller gets a
     * default KeyRotationResponseMessage rather than null.
     */
    fun parseKeyRotationResponseMessage(receivedBundle: Bundle): KeyRotationResponseMessage {
        receivedBundle.classLoader = KeyRotationResponseMessage::class.java.classLoader
        return when {
            receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_KEY_ROTATION") -> {

                // Read the KeyRotationResponseMessage from the bundle, falling back to an empty one
                val messageResponse: KeyRotationResponseMessage =
                    receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_KEY_ROTATION")
                        ?: KeyRotationResponseMessage()

                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "Successfully parsed KeyRotationResponseMessage :: $messageResponse"
                )
                messageResponse

            }
            else -> {
                val keyRotationResponseMessage = KeyRotationResponseMessage()
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "Failed to parse KeyRotationResponseMessage :: $keyRotationResponseMessage"
                )
                KeyRotationResponseMessage()
            }
        }
    }

    /**
     * Reads the SDK version reply with the nullable contract. The result is null when the version
     * key is missing.
     */
    fun parseKiCSdkVersionResponseMessage(receivedBundle: Bundle): KiCSdkVersionResponseMessage? {
        var kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage? = null
        receivedBundle.classLoader = KiCSdkVersionResponseMessage::class.java.classLoader
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_KIC_SDK_VERSION")) {
            kicSdkVersionResponseMessage = receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_KIC_SDK_VERSION")
            ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed KiCSdkVersionResponseMessage :: $kicSdkVersionResponseMessage")
        } else {
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse KiCSdkVersionResponseMessage")
        }

        return kicSdkVersionResponseMessage
    }
}
