package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.content.Context

import com.pelvinex.kic.sdk.common.ipc.AboutDevice
import com.pelvinex.kic.sdk.common.ipc.ButtonProperties
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.data.EnrollmentConfig
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.data.MerchantConfig
import com.pelvinex.kic.sdk.connector.data.Transaction

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

import kotlinx.coroutines.flow.Flow

/**
 * Client side of the kernel app connection; most calls are suspend and may return null when no
 * reply is available.
 */
interface IKiCThinClient {

    /**
     * This method checks if the Visa KiC kernel app is installed in the client device or not.
     */
    suspend fun isKernelAppInstalled(context: Context): AboutDevice?

    /**
     * This method check to identify the right package for Visa KiC kernel app available in the client
     * device or not.
     */
    fun getKernelAppPackageName(): String

    /**
     * This method binds to the KIC kernel service app.
     */
    suspend fun doBindService(context: Context): Boolean?

    /**
     * This method will verify if the Service is bind and ready for communication
     */
    fun isServiceBound(): Boolean

    /**
     * Returns the device's KIC eligibility as status codes grouped by key.
     */
    @Throws(Exception::class)
    suspend fun getKiCEligibility(context: Context): Map<String, Set<Int>>?

    /**
     * This method initializes the SDK.
     */
    @Throws(Exception::class)
    suspend fun init(context: Context, merchantConfig: MerchantConfig): InitializeResponseMessage?

    /**
     * This method performs device enrollment.
     */
    @Throws(Exception::class)
    suspend fun enrollDevice(context: Context, enrollmentConfig: EnrollmentConfig): EnrolledResponseMessage?

    /**
     * This method registers the activity for NFC transactions.
     */
    fun registerActivityForNFC(activity: Activity)

    /**
     * This method unregisters the activity from NFC transactions.
     */
    fun unregisterActivityForNFC(activity: Activity)

    /**
     * This method helps to set customized button properties for transactions.
     */
    fun setButtonProperties(propertiesList: List<ButtonProperties>)

    /**
     * Call this method to notify the SDK to start a transaction. The transaction info is used to
     * specify the transaction type and amount.
     *
     * @param activity Activity Context
     * @return flow of transaction responses
     */
    @Throws(KiCSdkException::class)
    suspend fun startTransaction(activity: Activity, transaction: Transaction): Flow<TransactionResponseMessage>?

    /**
     * Send merchant custom Info
     */
    @Throws(Exception::class)
    suspend fun sendMerchantCustomInfo(
        context: Context,
        merchantCustomInfo: String
    ): Flow<TransactionResponseMessage>?

    /**
     * Interrupt the ongoing transaction.
     */
    @Throws(Exception::class)
    suspend fun cancelTransaction(context: Context): TransactionResponseMessage?

    /**
     * This method notifies the SDK that application is started.
     */
    @Throws(Exception::class)
    suspend fun startUpSdk(context: Context)

    /**
     * This method unbinds from the Kernel App component when it is no longer needed.
     */
    @Throws(Exception::class)
    suspend fun unbindKernelService(context: Context)

    /**
     * This method migrates the device to the KiC Kernel or service app.
     */
    @Throws(Exception::class)
    suspend fun migrateDeviceToKernelServiceApp(context: Context): Int?

    /**
     * This method cancels the pay by link transaction.
     */
    @Throws(Exception::class)
    suspend fun cancelPayByLink(context: Context, transaction: Transaction): TransactionResponseMessage?

    /**
     * Used to fetch the transaction config.
     */
    suspend fun getTransactionConfig(context: Context): TransactionConfigResponseMessage?

    @Retention(AnnotationRetention.SOURCE)
    annotation class Status {
        // Status codes shared with the kernel app; values travel across IPC, so existing numbers
        // must never be renumbered or reused.
        companion object {
            // Common SDK
            const val FAILED = -1
            /**
             * Success is zero and FAILED is -1; other non-negative values report specific
             * outcomes, not all of them errors.
             */
            const val SUCCESS = 0
            const val ALREADY_ENROLLED = 1
            const val TRANSACTION_IN_PROGRESS = 2
            const val DEVICE_AUTH_PUB_KID_NULL = 3
            const val VAC_DEVICE_ID_NULL = 4
            const val INTERNAL_ERROR = 5
            const val MISSING_PARAMETER = 6
            const val AUTHENTICATION_FAILED = 7
            const val COMMUNICATION_FAILED = 8
            const val TRANSACTION_STARTED = 9
            const val NO_NETWORK_OR_TIMED_OUT = 10
            const val SDK_INIT_NOT_DONE = 11
            const val SDK_ENROLL_NOT_DONE = 12
            const val READER_TAP_TO_PAIR_SUCCESS = 13
            const val READER_TAP_TO_PAIR_FAILURE = 14
            const val READER_AUTHENTICATION_SUCCESS = 15
            const val READER_AUTHENTICATION_FAILURE = 16
            const val ERROR_LOADING_CONFIG = 17
            const val ASI_ERROR = 18
            const val UPDATE_PLAY_SERVICES = 19
            const val HARDWARE_KEYSTORE_NOT_PRESENT_ON_DEVICE = 20
            const val UNSUPPORTED_ANDROID_API_VERSION = 21
            /**
             * SDK_READY is a normal state report rather than a failure.
             */
            const val SDK_READY = 22
            const val APP_SIDE_LOADED = 23
            const val ATTESTATION_FAILED = 24
            const val DO_LOGIN_FAILED = 25

            /**
             * Codes 26 to 38 report individual login and session-key steps that returned null or
             * failed to verify.
             */
            const val NULL_ASSERTION = 26
            const val NULL_CRYPTO = 27
            const val NULL_LOGIN_RESPONSE = 28
            const val NULL_LOGIN_RESPONSE_BODY = 29
            const val NULL_LOGIN_RESPONSE_AUTH_STATUS = 30
            const val NULL_SHARED_SECRET = 31
            const val NULL_SESSION_KEYS = 32
            const val FAILED_RESPONSE_VERIFICATION = 33
            const val FAILED_MAC_TAG_VERIFICATION = 34
            const val FAILED_LOGIN_SUCCESS = 35
            const val FAILED_AUTH_STATUS = 36
            const val EMPTY_AUTH_STATUS = 37
            const val TRANSACTION_NOT_STARTED = 38

            // SDK View Related
            const val ACTION_CANCEL_TRANSACTION = 39
            const val CAMERA_IS_ACTIVE = 40
            const val TRANSACTION_WINDOW_FOCUS_CHANGED = 41
            const val TRANSACTION_ERROR = 42

            const val ENABLE_NFC_READER = 43
            const val KIC_RESPONSE_FAILED_ERROR = 44
            const val KIC_RESPONSE_PARSE_ERROR = 45
            const val TRANSACTION_IN_PROGRESS_ERROR = 46
            const val DEVICE_DISABLE_ERROR = 47
            const val SEND_INFO = 48
            const val GET_SEED_LIST_FAILURE = 49
            const val CERTIFICATE_PINNING_ERROR = 50
            const val TRANSACTION_KEY_DERIVATION_FAILED = 51
            const val X_RANDOM_VALUE_EMPTY = 52
            const val TRANSACTION_INTERRUPTED = 53

            //PAY BY LINK Related
            const val PAY_BY_LINK_ERROR = 60
            const val PAY_BY_LINK_REQUESTED = 61

            //ELIGIBILITY Related
            const val ELIGIBILITY_UNSUPPORTED_OS = 80
            const val ELIGIBILITY_HARDWARE_KEYSTORE_NOT_PRESENT = 81
            const val ELIGIBILITY_EC_ENCRYPTION_NOT_AVAILABLE = 82
            const val ELIGIBILITY_AES_ENCRYPTION_NOT_AVAILABLE = 83
            const val ELIGIBILITY_DES_ENCRYPTION_NOT_AVAILABLE = 84
            const val ELIGIBILITY_NFC_NOT_AVAILABLE = 85
            const val ELIGIBILITY_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE_OR_OLDER_VERSION = 86

            // KEY ROTATION Related
            const val KEY_ROTATION_NEEDED = 87
            const val KEY_ROTATION_NOT_NEEDED = 88
            const val KEY_ROTATION_SUCCESS = 89
            const val KEY_ROTATION_FAILURE = 90
            const val KEY_ROTATION_NULL_RESPONSE = 91

            //Binding & Service communication error
            const val BINDING_ERROR = 92
            const val CONNECTOR_SEND_ERROR = 93
            const val KERNEL_PARSE_ERROR = 94
            const val CONNECTOR_PARSE_ERROR = 95
            const val KERNEL_APP_NOT_INSTALLED = 96
            const val PLAY_PROTECT_OR_VERIFY_APP_DISABLED = 97

            // Integrity related
            const val EMULATOR = 1000
            const val ROOT = 1001
            const val TAMPER = 1002
            const val DEVELOPER_MODE_ENABLED = 2000
            const val DEBUG_MODE_ENABLED = 2001
            const val ADB_ENABLED = 2002
            const val HOOK = 2003
        }
    }
}
