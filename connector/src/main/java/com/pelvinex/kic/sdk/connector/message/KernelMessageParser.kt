/*
 * Turns Bundles that arrive from another process into typed response objects, with one parse
 * method per response kind. Every method follows the same steps: set the Bundle's class loader,
 * check for one fixed key, read the Parcelable stored under it, and log the outcome through
 * ConnectorLog. The methods fall into two groups. Six return a default-constructed message when
 * the data is absent, so callers always get an object. The others return null instead. The object
 * holds no state, so calls can come in any order and any number of times.
 */
package com.pelvinex.kic.sdk.connector.message

import android.app.PendingIntent
import android.os.Bundle

import com.pelvinex.kic.sdk.common.ipc.EligibilityResponseMessage
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.PrepareResponseMessage
import com.pelvinex.kic.sdk.common.ipc.SetForegroundServiceResponseMessage
import com.pelvinex.kic.sdk.common.ipc.StartUpSdkResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.UnenrollDeviceResponseMessage
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

/**
 * Stateless singleton; each method reads only the Bundle passed to it and may mutate only that
 * Bundle's class loader.
 */
object KernelMessageParser {

    /**
     * Reads the response stored under the enter-foreground key and returns null if that key is
     * absent. It shares its message type with the exit parser below; only the key differs.
     */
    fun parseEnterForegroundServiceResponseMessage(receivedBundle: Bundle): SetForegroundServiceResponseMessage? {
        var enterForegroundResponseMsg: SetForegroundServiceResponseMessage? = null
        // Set before the first lookup, since containsKey already unparcels the Bundle's contents
        // with the current loader, and that loader must be able to resolve the app-side message
        // class.
        receivedBundle.classLoader = SetForegroundServiceResponseMessage::class.java.classLoader
        // If the key is present but holds null, the success log below is still written and null is
        // returned.
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_ENTER_FOREGROUND")) {
            enterForegroundResponseMsg = receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_ENTER_FOREGROUND")
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Successfully parsed EnterForegroundServiceResponseMessage :: $enterForegroundResponseMsg"
            )
        } else {
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse EnterForegroundServiceResponseMessage")
        }
        return enterForegroundResponseMsg
    }

    /**
     * Same steps as the enter-foreground parser, keyed on the exit-foreground entry and producing
     * the same message type; returns null when the key is missing.
     */
    fun parseExitForegroundServiceResponseMessage(receivedBundle: Bundle): SetForegroundServiceResponseMessage? {
        var exitForegroundResponseMsg: SetForegroundServiceResponseMessage? = null
        receivedBundle.classLoader = SetForegroundServiceResponseMessage::class.java.classLoader
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_EXIT_FOREGROUND")) {
            exitForegroundResponseMsg = receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_EXIT_FOREGROUND")
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Successfully parsed ExitForegroundServiceResponseMessage :: $exitForegroundResponseMsg"
            )
        } else {
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse ExitForegroundServiceResponseMessage")
        }
        return exitForegroundResponseMsg
    }

    /**
     * Never returns null. A missing key and a key that holds null both yield a freshly constructed
     * EligibilityResponseMessage, so callers cannot tell those two cases from a real payload by
     * the return value alone.
     */
    fun parseEligibilityResponseMessage(receivedBundle: Bundle): EligibilityResponseMessage {
        receivedBundle.classLoader = EligibilityResponseMessage::class.java.classLoader
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_ELIGIBILITY")) {
            // The elvis fallback covers a key that exists but maps to null, so this branch also
            // yields a default object in that case.
            val eligibilityResponseData: EligibilityResponseMessage = receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_ELIGIBILITY") ?: EligibilityResponseMessage()
            ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed EligibilityResponseMessage :: $eligibilityResponseData")
            eligibilityResponseData
        } else {
            // The default instance is built before logging so the failure log shows exactly the
            // object handed back.
            val eligibilityResponseData = EligibilityResponseMessage()
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse EligibilityResponseMessage :: $eligibilityResponseData")
            eligibilityResponseData
        }
    }

    /**
     * Non-null parser for the initialization response: it uses the stored value when present and
     * otherwise returns a default-constructed InitializeResponseMessage, with the same null
     * handling as the eligibility parser.
     */
    fun parseInitializeResponseMessage(receivedBundle: Bundle): InitializeResponseMessage {
        receivedBundle.classLoader = InitializeResponseMessage::class.java.classLoader
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_INITIALIZATION")) {
            val initializationResponseData: InitializeResponseMessage = receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_INITIALIZATION") ?: InitializeResponseMessage()
            ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed InitializeResponseMessage :: $initializationResponseData")
            initializationResponseData
        } else {
            val initializationResponseData = InitializeResponseMessage()
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse InitializeResponseMessage :: $initializationResponseData")
            initializationResponseData
        }
    }

    /**
     * Non-null parser for the enrollment response; a missing key or a null value under it both
     * produce a default EnrolledResponseMessage.
     */
    fun parseEnrolledResponseMessage(receivedBundle: Bundle): EnrolledResponseMessage {
        receivedBundle.classLoader = EnrolledResponseMessage::class.java.classLoader
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_ENROLL")) {
            val enrolledData: EnrolledResponseMessage = receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_ENROLL") ?: EnrolledResponseMessage()
            ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed EnrolledResponseMessage :: $enrolledData")
            enrolledData
        } else {
            val enrolledResponseMessage = EnrolledResponseMessage()
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse EnrolledResponseMessage :: $enrolledResponseMessage")
            enrolledResponseMessage
        }
    }

    /**
     * Non-null parser for the unenroll response, read from the clean-app-data key; on absence it
     * returns a default UnenrollDeviceResponseMessage.
     */
    fun parseUnenrollDeviceResponseMessage(receivedBundle: Bundle): UnenrollDeviceResponseMessage {
        // The Java-style setter has the same effect as the property assignment used elsewhere, and
        // it must likewise come before containsKey.
        receivedBundle.setClassLoader(UnenrollDeviceResponseMessage::class.java.classLoader)
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_CLEAN_APP_DATA_RESPONSE")) {
            val unenrollDeviceResponseMessage: UnenrollDeviceResponseMessage = receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_CLEAN_APP_DATA_RESPONSE") ?: UnenrollDeviceResponseMessage()
            ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed UnenrollDeviceResponseMessage from Kernel :: $unenrollDeviceResponseMessage")
            unenrollDeviceResponseMessage
        } else {
            val unenrollDeviceResponseMessage = UnenrollDeviceResponseMessage()
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse UnenrollDeviceResponseMessage :: $unenrollDeviceResponseMessage")
            unenrollDeviceResponseMessage
        }
    }

    /**
     * Non-null parser for the transaction result; when the key or its value is missing, the caller
     * receives a default-constructed TransactionResponseMessage rather than null.
     */
    fun parseTransactionResponseMessage(receivedBundle: Bundle): TransactionResponseMessage {
        receivedBundle.setClassLoader(TransactionResponseMessage::class.java.classLoader)
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_TRANSACTION")) {
            val transactionResponseMessage: TransactionResponseMessage = receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_TRANSACTION") ?: TransactionResponseMessage()
            ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed TransactionResponseMessage :: $transactionResponseMessage")
            transactionResponseMessage
        } else {
            val transactionResponseMessage = TransactionResponseMessage()
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse TransactionResponseMessage :: $transactionResponseMessage")
            transactionResponseMessage
        }
    }

    /**
     * Pulls out a PendingIntent rather than an SDK message, and returns null if the key is absent
     * or holds null. This is the only parser that logs its missing-key case at error level; the
     * others log it as verbose.
     */
    fun parsePendingIntentForActivityStartRequestMessage(receivedBundle: Bundle): PendingIntent? {
        // PendingIntent is a framework class, so the loader taken from it differs from the SDK
        // message loaders used by the other parsers.
        receivedBundle.classLoader = PendingIntent::class.java.classLoader
        return if (receivedBundle.containsKey("PENDING_INTENT_NFC_ACTIVITY_START")) {
            val pendingIntentForActivityStart: PendingIntent? = receivedBundle.getParcelable("PENDING_INTENT_NFC_ACTIVITY_START")
            ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed PendingIntent for Activity start from Kernel data :: $pendingIntentForActivityStart")
            pendingIntentForActivityStart
        } else {
            // The error-level log makes a missing PendingIntent stand out from the verbose logs of
            // the other parsers.
            ConnectorLog.e("SDK_CONNECTOR", "Failed to parse PendingIntent for Activity start request message!")
            null
        }
    }

    /**
     * Nullable parser for the start-up response. The local stays null unless the key exists, so
     * both a missing key and a null stored value return null.
     */
    fun parseStartUpSdkResponseMessage(receivedBundle: Bundle): StartUpSdkResponseMessage? {
        var startUpSdkResponseMessage: StartUpSdkResponseMessage? = null
        receivedBundle.classLoader = StartUpSdkResponseMessage::class.java.classLoader
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_START_UP_SDK")) {
            startUpSdkResponseMessage = receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_START_UP_SDK")
            ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed StartUpSdkResponseMessage :: $startUpSdkResponseMessage")
        } else {
            // Interpolating the still-null local means this failure log always prints null.
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse StartUpSdkResponseMessage :: $startUpSdkResponseMessage")
        }
        return startUpSdkResponseMessage
    }

    /**
     * Nullable parser for the transaction configuration; a missing key returns null and only logs
     * the failure, without the payload.
     */
    fun parseTransactionConfigResponseMessage(receivedBundle: Bundle): TransactionConfigResponseMessage? {
        var transactionConfigResponseMessage: TransactionConfigResponseMessage? = null
        receivedBundle.classLoader = TransactionConfigResponseMessage::class.java.classLoader
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_TRANSACTION_CONFIG")) {
            transactionConfigResponseMessage = receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_TRANSACTION_CONFIG")
            ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed TransactionConfigResponseMessage :: $transactionConfigResponseMessage")
        } else {
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse TransactionConfigResponseMessage")
        }
        return transactionConfigResponseMessage
    }

    /**
     * Non-null parser for the key-rotation response; a missing key or a null stored value yields a
     * default-constructed KeyRotationResponseMessage.
     */
    fun parseKeyRotationResponseMessage(receivedBundle: Bundle): KeyRotationResponseMessage {
        receivedBundle.classLoader = KeyRotationResponseMessage::class.java.classLoader
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_KEY_ROTATION")) {
            val keyRotationResponseMessage: KeyRotationResponseMessage = receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_KEY_ROTATION") ?: KeyRotationResponseMessage()
            ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed KeyRotationResponseMessage :: $keyRotationResponseMessage")
            keyRotationResponseMessage
        } else {
            // This instance is created only to be logged; the next line returns a separate, newly
            // constructed default.
            val keyRotationResponseMessage = KeyRotationResponseMessage()
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse KeyRotationResponseMessage :: $keyRotationResponseMessage")
            KeyRotationResponseMessage()
        }
    }

    /**
     * Nullable parser for the SDK version response; it returns null when the version key is absent
     * or maps to null.
     */
    fun parseKiCSdkVersionResponseMessage(receivedBundle: Bundle): KiCSdkVersionResponseMessage? {
        var kiCSdkVersionResponseMessage: KiCSdkVersionResponseMessage? = null
        receivedBundle.classLoader = KiCSdkVersionResponseMessage::class.java.classLoader
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_KIC_SDK_VERSION")) {
            kiCSdkVersionResponseMessage = receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_KIC_SDK_VERSION")
            ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed KiCSdkVersionResponseMessage :: $kiCSdkVersionResponseMessage")
        } else {
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse KiCSdkVersionResponseMessage")
        }
        return kiCSdkVersionResponseMessage
    }

    /**
     * Nullable parser for the prepare response, built like the start-up and config parsers: it
     * returns whatever is stored under the key, or null if the key is missing.
     */
    fun parsePrepareResponseMessage(receivedBundle: Bundle): PrepareResponseMessage? {
        var prepareResponseMessage: PrepareResponseMessage? = null
        receivedBundle.classLoader = PrepareResponseMessage::class.java.classLoader
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_PREPARE")) {
            prepareResponseMessage = receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_PREPARE")
            ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed prepareResponseMessage :: $prepareResponseMessage")
        } else {
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse prepareResponseMessage")
        }
        return prepareResponseMessage
    }

}
