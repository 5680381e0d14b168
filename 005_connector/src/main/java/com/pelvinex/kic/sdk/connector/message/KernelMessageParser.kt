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
import com.pelvinex.kic.sdk.common.ipc.UnenrollDeviceResponseMessage
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

/**
 * Singleton recipe utilizing parsing [Bundle]s in compliance with respective locally defined [Parcelable] messages.
 *
 * Parsing occurs to be failed whenever the key is missing from the [Bundle].
 */
internal object KernelMessageParser {

    /**
     * Returns parsed [EligibilityResponseMessage] object given [receivedBundle].
     *
     * @param receivedBundle [Bundle] that is containing parsed [EligibilityResponseMessage] model
     *                               with associated [PARCELABLE_KERNEL_MERCHANT_ELIGIBILITY].
     * @return [EligibilityResponseMessage] the parsed model.
     */
    fun parseEligibilityResponseMessage(receivedBundle: Bundle): EligibilityResponseMessage {
        // The loader must be set before containsKey. The first lookup unparcels the Bundle, and
        // the message class has to be resolvable with this loader.
        receivedBundle.classLoader = EligibilityResponseMessage::class.java.classLoader

        // A present key whose value reads as null still yields a default instance, so callers
        // never get null here. Missing-key and null-value cases are told apart only by the log
        // line.
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_ELIGIBILITY")) {
            (receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_ELIGIBILITY") ?: EligibilityResponseMessage())
                .also { ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed EligibilityResponseMessage :: $it") }
        } else {
            // A missing key gives a default-constructed message instead of failing. Callers have
            // to read its fields to detect that nothing arrived.
            EligibilityResponseMessage()
                .also { ConnectorLog.v("SDK_CONNECTOR", "Failed to parse EligibilityResponseMessage :: $it") }
        }
    }

    /**
     * Returns parsed [InitializeResponseMessage] object given [receivedBundle].
     *
     * @param receivedBundle [Bundle] that is containing parsed [InitializeResponseMessage] model
     *                               with associated [PARCELABLE_KERNEL_MERCHANT_INITIALIZATION].
     *
     * @return [InitializeResponseMessage] the parsed model.
     */
    fun parseInitializeResponseMessage(receivedBundle: Bundle): InitializeResponseMessage {
        // This is set ahead of containsKey so the unparcel triggered by the lookup can resolve
        // InitializeResponseMessage.
        receivedBundle.classLoader = InitializeResponseMessage::class.java.classLoader

        // A key mapped to null falls back to a default instance, the same as a missing key, but it
        // is logged as a success.
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_INITIALIZATION")) {
            (receivedBundle.getParcelable<InitializeResponseMessage>("PARCELABLE_KERNEL_MERCHANT_INITIALIZATION")
                ?: InitializeResponseMessage())
                .also { ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed InitializeResponseMessage :: $it") }
        } else {
            // A missing key yields a default InitializeResponseMessage rather than null.
            InitializeResponseMessage()
                .also { ConnectorLog.v("SDK_CONNECTOR", "Failed to parse InitializeResponseMessage :: $it") }
        }
    }

    /**
     * Returns parsed [EnrolledResponseMessage] object given [receivedBundle].
     *
     * @param receivedBundle [Bundle] that is containing parsed [EnrolledResponseMessage] model
     *                               with associated [PARCELABLE_KERNEL_MERCHANT_ENROLL].
     *
     * @return [EnrolledResponseMessage] the parsed model.
     */
    fun parseEnrolledResponseMessage(receivedBundle: Bundle): EnrolledResponseMessage {
        // This is assigned before any key access, since the first access unparcels with the
        // current loader.
        receivedBundle.classLoader = EnrolledResponseMessage::class.java.classLoader

        // A null value under a present key is replaced by a default EnrolledResponseMessage.
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_ENROLL")) {
            (
                receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_ENROLL")
                    ?: EnrolledResponseMessage()
                ).also {
                // This log line runs for both the parsed and the defaulted instance.
                ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed EnrolledResponseMessage :: $it")
            }
        } else {
            // A missing key yields a default instance, so the return type stays non-null.
            EnrolledResponseMessage()
                .also { ConnectorLog.v("SDK_CONNECTOR", "Failed to parse EnrolledResponseMessage :: $it") }
        }
    }

    /**
     * Returns parsed [UnenrollDeviceResponseMessage] object given [receivedBundle].
     *
     * @param receivedBundle [Bundle] that is containing parsed [UnenrollDeviceResponseMessage] model
     *                               with associated [PARCELABLE_KERNEL_MERCHANT_CLEAN_APP_DATA_RESPONSE].
     *
     * @return [UnenrollDeviceResponseMessage] the parsed model.
     */
    fun parseUnenrollDeviceResponseMessage(receivedBundle: Bundle): UnenrollDeviceResponseMessage {
        // The loader is set first so the unparcel triggered by containsKey can resolve
        // UnenrollDeviceResponseMessage.
        receivedBundle.classLoader = UnenrollDeviceResponseMessage::class.java.classLoader

        // A present key holding null falls back to a default instance.
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_CLEAN_APP_DATA_RESPONSE")) {
            (
                receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_CLEAN_APP_DATA_RESPONSE")
                    ?: UnenrollDeviceResponseMessage()
                ).also {
                // This is reached for a defaulted instance as well as a real one.
                ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed UnenrollDeviceResponseMessage from Kernel :: $it")
            }
        } else {
            // A missing key returns a default instance instead of null.
            UnenrollDeviceResponseMessage()
                .also { ConnectorLog.v("SDK_CONNECTOR", "Failed to parse UnenrollDeviceResponseMessage :: $it") }
        }
    }

    /**
     * Returns parsed [TransactionResponseMessage] object given [receivedBundle].
     *
     * @param receivedBundle [Bundle] that is containing parsed [TransactionResponseMessage] model
     *                               with associated [PARCELABLE_KERNEL_MERCHANT_TRANSACTION].
     *
     * @return [TransactionResponseMessage] the parsed model.
     */
    fun parseTransactionResponseMessage(receivedBundle: Bundle): TransactionResponseMessage {
        // Set before containsKey so that reading the bundle can resolve
        // TransactionResponseMessage.
        receivedBundle.classLoader = TransactionResponseMessage::class.java.classLoader

        // A null value under the key becomes a default TransactionResponseMessage.
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_TRANSACTION")) {
            (
                receivedBundle.getParcelable("PARCELABLE_KERNEL_MERCHANT_TRANSACTION")
                    ?: TransactionResponseMessage()
                ).also {
                // The success log also covers the defaulted instance.
                ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed TransactionResponseMessage :: $it")
            }
        } else {
            // A missing key returns a default instance, keeping the result non-null.
            TransactionResponseMessage()
                .also { ConnectorLog.v("SDK_CONNECTOR", "Failed to parse TransactionResponseMessage :: $it") }
        }
    }

    /**
     * Returns parsed [PendingIntent] object given [receivedBundle]. The [PendingIntent] instance
     * is used for starting the NFC [Activity].
     *
     * @param receivedBundle [Bundle] that is containing parsed [PendingIntent] model
     *                               with associated [PENDING_INTENT_NFC_ACTIVITY_START].
     *
     * @return [PendingIntent] the parsed model, or null when the key is missing.
     */
    fun parsePendingIntentForActivityStartRequestMessage(receivedBundle: Bundle): PendingIntent? {
        // The platform loader is set before containsKey so the bundle is unparcelled with it.
        receivedBundle.classLoader = PendingIntent::class.java.classLoader

        // There is no default fallback here. A present key mapped to null returns null, the same
        // as a missing key.
        return if (receivedBundle.containsKey("PENDING_INTENT_NFC_ACTIVITY_START")) {
            (receivedBundle.getParcelable<PendingIntent>("PENDING_INTENT_NFC_ACTIVITY_START"))
                .also {
                    // This logs even when the value read is null.
                    ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed PendingIntent for Activity start from Kernel data :: $it")
                }
        } else {
            // Only the missing-key path logs at error level. The null result matches the nullable
            // return type.
            run {
                ConnectorLog.e("SDK_CONNECTOR", "Failed to parse PendingIntent for Activity start request message!")
                // Null is the value of run, so it becomes the method's result.
                null
            }
        }
    }

    /**
     * Returns parsed [StartUpSdkResponseMessage] object given [receivedBundle].
     *
     * @param receivedBundle [Bundle] that is containing parsed [StartUpSdkResponseMessage] model
     *                               with associated [PARCELABLE_KERNEL_MERCHANT_START_UP_SDK].
     * @return [StartUpSdkResponseMessage] the parsed model.
     */
    fun parseStartUpSdkResponseMessage(receivedBundle: Bundle): StartUpSdkResponseMessage? {
        // Assigned before the containsKey lookup, which unparcels the bundle with this loader.
        receivedBundle.classLoader = StartUpSdkResponseMessage::class.java.classLoader
        // Unlike the non-null parsers above, a null value under the key is passed through as null.
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_START_UP_SDK")) {
            (
                receivedBundle.getParcelable<StartUpSdkResponseMessage>("PARCELABLE_KERNEL_MERCHANT_START_UP_SDK")
                ).also {
                // This runs even when the value read is null.
                ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed StartUpSdkResponseMessage :: $it")
            }
        } else {
            // Here it is always null, so the log text ends with "null".
            null.also { ConnectorLog.v("SDK_CONNECTOR", "Failed to parse StartUpSdkResponseMessage :: $it") }
        }
    }

    /**
     * Returns parsed [TransactionConfigResponseMessage] object given [receivedBundle].
     *
     * @param receivedBundle [Bundle] that is containing parsed [TransactionConfigResponseMessage] model
     *                               with associated [PARCELABLE_KERNEL_MERCHANT_TRANSACTION_CONFIG].
     * @return [TransactionConfigResponseMessage] the parsed model.
     */
    fun parseTransactionConfigResponseMessage(
        receivedBundle: Bundle
    ): TransactionConfigResponseMessage? {
        // Set first so the unparcel triggered by containsKey can resolve
        // TransactionConfigResponseMessage.
        receivedBundle.classLoader = TransactionConfigResponseMessage::class.java.classLoader
        // Both a missing key and a null value yield null. Callers must handle both.
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_TRANSACTION_CONFIG")) {
            (
                receivedBundle.getParcelable<TransactionConfigResponseMessage>(
                    "PARCELABLE_KERNEL_MERCHANT_TRANSACTION_CONFIG"
                    )
                ).also {
                // This logs for a null value under a present key too.
                ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed TransactionConfigResponseMessage :: $it")
            }
        } else {
            // This log carries no instance, unlike the sibling failure logs.
            null.also { ConnectorLog.v("SDK_CONNECTOR", "Failed to parse TransactionConfigResponseMessage") }
        }
    }

    /**
     * Returns parsed [KeyRotationResponseMessage] object given [receivedBundle].
     *
     * @param receivedBundle [Bundle] that is containing parsed [KeyRotationResponseMessage] model
     *                               with associated [PARCELABLE_KERNEL_MERCHANT_KEY_ROTATION].
     * @return [KeyRotationResponseMessage] the parsed model.
     */
    fun parseKeyRotationResponseMessage(
        receivedBundle: Bundle
    ): KeyRotationResponseMessage {
        // The loader is assigned before containsKey, which triggers unparcelling.
        receivedBundle.classLoader = KeyRotationResponseMessage::class.java.classLoader
        // A null value under a present key falls back to a default KeyRotationResponseMessage.
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_KEY_ROTATION")) {
            (
                receivedBundle.getParcelable<KeyRotationResponseMessage>(
                    "PARCELABLE_KERNEL_MERCHANT_KEY_ROTATION"
                ) ?: KeyRotationResponseMessage()
                ).also {
                // This covers both the parsed and the defaulted instance.
                ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed KeyRotationResponseMessage :: $it")
            }
        } else {
            // The logged instance and the returned one are separate default instances.
            KeyRotationResponseMessage()
                .also { ConnectorLog.v("SDK_CONNECTOR", "Failed to parse KeyRotationResponseMessage :: $it") }
                .let { KeyRotationResponseMessage() }
        }
    }

    /**
     * Returns parsed [KiCSdkVersionResponseMessage] object given [receivedBundle].
     *
     * @param receivedBundle [Bundle] that is containing parsed [KiCSdkVersionResponseMessage] model
     *                               with associated [PARCELABLE_KERNEL_MERCHANT_KIC_SDK_VERSION].
     * @return [KiCSdkVersionResponseMessage] the parsed model. Can be Null
     */
    fun parseKiCSdkVersionResponseMessage(
        receivedBundle: Bundle
    ): KiCSdkVersionResponseMessage? {
        // Set before the first key access so the bundle unparcels with the loader that knows
        // KiCSdkVersionResponseMessage.
        receivedBundle.classLoader = KiCSdkVersionResponseMessage::class.java.classLoader
        // The result can be null either way. resolveStatusOrTo then returns its fallbackStatus for
        // it.
        return if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_KIC_SDK_VERSION")) {
            (
                receivedBundle.getParcelable<KiCSdkVersionResponseMessage>(
                    "PARCELABLE_KERNEL_MERCHANT_KIC_SDK_VERSION"
                )
                ).also {
                // This logs even when getParcelable returned null.
                ConnectorLog.v("SDK_CONNECTOR", "Successfully parsed KiCSdkVersionResponseMessage :: $it")
            }
        } else {
            // A missing key returns null rather than a default instance, which lets
            // resolveStatusOrTo take its fallback path.
            null
                .also {
                    // The failure log is verbose-level only. No error is raised for a missing key.
                    ConnectorLog.v(
                        "SDK_CONNECTOR",
                        "Failed to parse KiCSdkVersionResponseMessage"
                    )
                }
        }
    }
}
