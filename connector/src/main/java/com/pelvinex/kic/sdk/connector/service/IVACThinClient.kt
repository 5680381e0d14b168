package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.content.Context

import androidx.annotation.IntDef

import com.pelvinex.kic.sdk.common.ipc.AboutDevice
import com.pelvinex.kic.sdk.connector.data.EnrollmentConfig
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.data.MerchantConfig
import com.pelvinex.kic.sdk.connector.data.Transaction

/**
 * Defines the interface to access KiC thin client
 */
interface IVACThinClient {

    /**
     * KiC thin client status used as return code from service when invoking interface methods
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        value = [
            Status.SUCCESS,
            Status.ALREADY_ENROLLED,
            Status.TRANSACTION_IN_PROGRESS,
            Status.DEVICE_AUTH_PUB_KID_NULL,
            Status.VAC_DEVICE_ID_NULL,
            Status.INTERNAL_ERROR,
            Status.MISSING_PARAMETER,
            Status.AUTHENTICATION_FAILED,
            Status.COMMUNICATION_FAILED,
            Status.TRANSACTION_STARTED,
            Status.NO_NETWORK_OR_TIMED_OUT,
            Status.SDK_INIT_NOT_DONE,
            Status.SDK_ENROLL_NOT_DONE,
            Status.READER_TAP_TO_PAIR_SUCCESS,
            Status.READER_TAP_TO_PAIR_FAILURE,
            Status.READER_AUTHENTICATION_SUCCESS,
            Status.READER_AUTHENTICATION_FAILURE,
            Status.ERROR_LOADING_CONFIG,
            Status.ASI_ERROR,
            Status.UPDATE_PLAY_SERVICES,
            Status.HARDWARE_KEYSTORE_NOT_PRESENT_ON_DEVICE,
            Status.UNSUPPORTED_ANDROID_API_VERSION,
            Status.SDK_READY,
            Status.APP_SIDE_LOADED,
            Status.ATTESTATION_FAILED,
            Status.DO_LOGIN_FAILED,
            Status.NULL_CRYPTO,
            Status.NULL_LOGIN_RESPONSE,
            Status.NULL_LOGIN_RESPONSE_BODY,
            Status.NULL_LOGIN_RESPONSE_AUTH_STATUS,
            Status.NULL_SHARED_SECRET,
            Status.NULL_SESSION_KEYS,
            Status.FAILED_RESPONSE_VERIFICATION,
            Status.FAILED_MAC_TAG_VERIFICATION,
            Status.TRANSACTION_NOT_STARTED,
            Status.ACTION_CANCEL_TRANSACTION,
            Status.CAMERA_IS_ACTIVE,
            Status.TRANSACTION_WINDOW_FOCUS_CHANGED,
            Status.TRANSACTION_ERROR,
            Status.ENABLE_NFC_READER,
            Status.KIC_RESPONSE_FAILED_ERROR,
            Status.KIC_RESPONSE_PARSE_ERROR,
            Status.TRANSACTION_IN_PROGRESS_ERROR,
            Status.DEVICE_DISABLE_ERROR,
            Status.SEND_INFO,
            Status.GET_SEED_LIST_FAILURE,
            Status.CERTIFICATE_PINNING_ERROR,
            Status.TRANSACTION_KEY_DERIVATION_FAILED,
            Status.X_RANDOM_VALUE_EMPTY,
            Status.TRANSACTION_INTERRUPTED,
            Status.PAY_BY_LINK_ERROR,
            Status.PAY_BY_LINK_REQUESTED,
            Status.ELIGIBILITY_UNSUPPORTED_OS,
            Status.ELIGIBILITY_HARDWARE_KEYSTORE_NOT_PRESENT,
            Status.ELIGIBILITY_EC_ENCRYPTION_NOT_AVAILABLE,
            Status.ELIGIBILITY_AES_ENCRYPTION_NOT_AVAILABLE,
            Status.ELIGIBILITY_DES_ENCRYPTION_NOT_AVAILABLE,
            Status.ELIGIBILITY_NFC_NOT_AVAILABLE,
            Status.ELIGIBILITY_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE_OR_OLDER_VERSION,
            Status.KEY_ROTATION_NEEDED,
            Status.KEY_ROTATION_NOT_NEEDED,
            Status.KEY_ROTATION_SUCCESS,
            Status.KEY_ROTATION_FAILURE,
            Status.KEY_ROTATION_NULL_RESPONSE,
            Status.BINDING_ERROR,
            Status.CONNECTOR_SEND_ERROR,
            Status.KERNEL_PARSE_ERROR,
            Status.CONNECTOR_PARSE_ERROR,
            Status.KERNEL_APP_NOT_INSTALLED,
            Status.PLAY_PROTECT_OR_VERIFY_APP_DISABLED,
            Status.EMULATOR,
            Status.ROOT,
            Status.TAMPER,
            Status.DEVELOPER_MODE_ENABLED,
            Status.DEBUG_MODE_ENABLED,
            Status.ADB_ENABLED,
            Status.HOOK,
        ]
    )
    /**
     * Status has source retention only, so at runtime every code is a plain Int. IntDef lets lint
     * flag literals outside the list, but nothing checks the values at runtime, so callers must
     * handle numbers they don't recognise.
     */
    annotation class Status {
        // These are compile-time constants, so their values are copied into every caller's
        // compiled code. Changing a number means recompiling everything that uses it, and each
        // number must stay unique because callers compare codes by value.
        companion object {

            /**
             * Request failed
             */
            const val FAILED = -1

            /**
             * Request processed successfully
             */
            const val SUCCESS = 0

            /**
             * Device is already enrolled
             */
            const val ALREADY_ENROLLED = 1

            /**
             * Another transaction is already in progress
             */
            const val TRANSACTION_IN_PROGRESS = 2

            /**
             * Device auth failed as device auth public is null
             */
            const val DEVICE_AUTH_PUB_KID_NULL = 3

            /**
             * Device auth failed as vacDeviceId is null
             */
            const val VAC_DEVICE_ID_NULL = 4

            /**
             * Generic internal error
             */
            const val INTERNAL_ERROR = 5

            /**
             * Missing parameter
             */
            const val MISSING_PARAMETER = 6

            /**
             * Authentication of KiC connector failed
             */
            const val AUTHENTICATION_FAILED = 7

            /**
             * Communication failed between host app and connector
             */
            const val COMMUNICATION_FAILED = 8

            /**
             * KiC transaction started
             */
            const val TRANSACTION_STARTED = 9

            /**
             * NO N/W while download SDK config file
             */
            const val NO_NETWORK_OR_TIMED_OUT = 10

            /**
             * SDK Initialization is not completed yet.
             */
            const val SDK_INIT_NOT_DONE = 11

            /**
             * SDK Enrollment is not completed yet.
             */
            const val SDK_ENROLL_NOT_DONE = 12

            /**
             * Tap to Pair Success
             */
            const val READER_TAP_TO_PAIR_SUCCESS = 13

            /**
             * Tap to Pair Failure
             */
            const val READER_TAP_TO_PAIR_FAILURE = 14

            /**
             * Reader Authentication Success
             */
            const val READER_AUTHENTICATION_SUCCESS = 15

            /**
             * Reader Authentication Failure
             */
            const val READER_AUTHENTICATION_FAILURE = 16

            /**
             * Error during loading the config file
             */
            const val ERROR_LOADING_CONFIG = 17

            /**
             * ASI error
             */
            const val ASI_ERROR = 18

            /**
             * Codes 19 to 37 continue the sequence without gaps. Renumbering any of them changes
             * the meaning of values already delivered to callers.
             */
            const val UPDATE_PLAY_SERVICES = 19

            const val HARDWARE_KEYSTORE_NOT_PRESENT_ON_DEVICE = 20

            const val UNSUPPORTED_ANDROID_API_VERSION = 21

            const val SDK_READY = 22

            const val APP_SIDE_LOADED = 23

            const val ATTESTATION_FAILED = 24

            const val DO_LOGIN_FAILED = 25

            /**
             * Its neighbours are numbered by one-step increments, so inserting a code here would
             * shift every later value.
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

            /**
             * Codes 35 to 37 sit directly before TRANSACTION_NOT_STARTED at 38. A new code in this
             * range would collide with 38.
             */
            const val FAILED_LOGIN_SUCCESS = 35

            const val FAILED_AUTH_STATUS = 36

            const val EMPTY_AUTH_STATUS = 37

            /**
             * addCustomInfo called before starting transaction
             */
            const val TRANSACTION_NOT_STARTED = 38

            /**
             * User cancelled transaction by dismissing dialog
             */
            const val ACTION_CANCEL_TRANSACTION = 39

            /**
             * Transaction ongoing when camera is active
             */
            const val CAMERA_IS_ACTIVE = 40

            /**
             * Window focus changed during the transaction
             */
            const val TRANSACTION_WINDOW_FOCUS_CHANGED = 41

            /**
             * Error during KiC Tx
             */
            const val TRANSACTION_ERROR = 42

            /**
             * Prompt user to enable NFC reader to initiate Tap & Pay
             */
            const val ENABLE_NFC_READER = 43

            /**
             * KiC Tx failed, KiC responded with an error
             */
            const val KIC_RESPONSE_FAILED_ERROR = 44

            /**
             * JSON parsing error during KiC Tx
             */
            const val KIC_RESPONSE_PARSE_ERROR = 45

            /**
             * Error as a KiC Tx is already in progress
             */
            const val TRANSACTION_IN_PROGRESS_ERROR  = 46

            /**
             * KiC DD not completed successfully, check internet connection/no of device enrolled on same account
             */
            const val DEVICE_DISABLE_ERROR  = 47

            /**
             * Send HCE needs to be notified for TxStatus
             */
            const val SEND_INFO = 48

            /**
             * Received an exception while getting seed List
             */
            const val GET_SEED_LIST_FAILURE = 49

            /**
             * An exception during Certificate Pining
             */
            const val CERTIFICATE_PINNING_ERROR = 50

            /**
             * Exception during QR Generation or transaction parameter derivation
             */
            const val TRANSACTION_KEY_DERIVATION_FAILED = 51

            /**
             * xRandom is empty due to some error while transactionDetail decode
             */
            const val X_RANDOM_VALUE_EMPTY = 52

            /**
             * Transaction interrupted
             */
            const val TRANSACTION_INTERRUPTED = 53

            /**
             * Error encountered for MPV Pay-by-link flows.
             */
            const val PAY_BY_LINK_ERROR = 60

            /**
             * Pay-by-link requested for MPV flows.
             */
            const val PAY_BY_LINK_REQUESTED = 61
            /**
             * "Unsupported OS version"
             */
            public const val ELIGIBILITY_UNSUPPORTED_OS = 80

            /**
             * "Hardware Keystore not present on Device"
             */
            public const val ELIGIBILITY_HARDWARE_KEYSTORE_NOT_PRESENT = 81

            /**
             * "EC Encryption not available"
             */
            public const val ELIGIBILITY_EC_ENCRYPTION_NOT_AVAILABLE = 82

            /**
             * "AES Encryption not available"
             */
            public const val ELIGIBILITY_AES_ENCRYPTION_NOT_AVAILABLE = 83

            /**
             * "DES Encryption not available"
             */
            public const val ELIGIBILITY_DES_ENCRYPTION_NOT_AVAILABLE = 84

            /**
             * "NFC is not available"
             */
            public const val ELIGIBILITY_NFC_NOT_AVAILABLE = 85

            /**
             * "GMS not available or older version"
             */
            public const val ELIGIBILITY_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE_OR_OLDER_VERSION = 86

            /**
             * The Enrolled keys are invalid and KeyRotation is needed
             */
            const val KEY_ROTATION_NEEDED = 87

            /**
             * The Enrolled keys are valid and KeyRotation is not needed
             */
            const val KEY_ROTATION_NOT_NEEDED = 88

            /**
             * The Enrolled keys were successfully rotated
             */
            const val KEY_ROTATION_SUCCESS = 89

            /**
             * The Key rotation did not happen successfully
             */
            const val KEY_ROTATION_FAILURE = 90

            /**
             * The Enrolled Keys rotation had null response
             */
            const val KEY_ROTATION_NULL_RESPONSE = 91

            /**
             * Binding error
             */
            const val BINDING_ERROR = 92

            /**
             * Error forwarding request to kernel from connector
             */
            const val CONNECTOR_SEND_ERROR = 93

            /**
             * Parsing error when payload received in kernel
             */
            const val KERNEL_PARSE_ERROR = 94

            /**
             * Parsing error when payload received in connector from kernel
             */
            const val CONNECTOR_PARSE_ERROR = 95

            /**
             * Error if eligible device is missing kernel connector
             */
            const val KERNEL_APP_NOT_INSTALLED = 96

            /**
             * Error if Play Protect or verify apps is disabled
             */
            const val PLAY_PROTECT_OR_VERIFY_APP_DISABLED = 97

            /**
             * Threat Detection codes ----
             */

            /**
             * Emulator detected
             */
            const val EMULATOR = 1000

            /**
             * ROOT detected
             */
            const val ROOT = 1001

            /**
             * Intent tamper detected
             */
            const val TAMPER = 1002

            /**
             * Developer mode enabled
             */
            const val DEVELOPER_MODE_ENABLED = 2000

            /**
             * Debug mode enabled
             */
            const val DEBUG_MODE_ENABLED = 2001

            /**
             * ADB mode enabled
             */
            const val ADB_ENABLED = 2002

            /**
             * Hook detected
             */
            const val HOOK = 2003

        }
    }

    /********************************************************************************************
     ************************************  APIs for Calling App **********************************
     ********************************************************************************************/

    /**
     * Get the package name of kernel app
     * @return The package name
     */
    fun getKernelAppPackageName(): String

    /**
     * Check for the kernel app installed or not and the API version
     * @param context the context of the initiator activity
     * @return Check for the kernel app installed or not and the API version data
     */
    suspend fun isKernelAppInstalled(context: Context): AboutDevice?

    /**
     * Check for VAC SDK initialization status
     * @return true if VAC SDK initialized
     */
    fun isVACSDKInitialized(): Boolean

    /**
     * Binds to the kernel service
     * @param applicationContext the application context
     * @return true if service connected successfully
     */
    suspend fun doBindService(
        applicationContext: Context,
    ): Boolean?

    /**
     * Checks if service is already bound and connected
     */
    fun isServiceBound(): Boolean

    /**
     * This call making sure the eligibility of OS/Software.
     * @param applicationContext the application context
     * @return eligibility result map
     */
    @Throws(Exception::class)
    suspend fun getVacEligibility(
        applicationContext: Context,
    ): Map<String, Set<Int>>?

    /**
     * This call initialize the SDK
     *
     * @param applicationContext the application context
     * @param merchantConfig merchant config
     * @return result list
     */
    @Throws(Exception::class)
    suspend fun init(
        applicationContext: Context,
        merchantConfig: MerchantConfig
    ): List<String>?

    /**
     * Enroll Device to VAC SDK.
     * @param applicationContext the application context
     * @param enrollmentConfig enrollment config
     * @param callback enroll callback
     */
    @Throws(Exception::class)
    suspend fun enrollDevice(
        applicationContext: Context,
        enrollmentConfig: EnrollmentConfig,
        callback: EnrollCallback
    )

    /**
     * Start transaction
     * @param activity the initiator activity
     * @param applicationContext the application context
     * @param transaction holding all the required information to start the transaction
     * @param transactionCallback transaction callback
     */
    @Throws(KiCSdkException::class)
    suspend fun startTransaction(
        activity: Activity,
        applicationContext: Context,
        transaction: Transaction,
        transactionCallback: TransactionCallback
    )

    /**
     * Enroll Merchant Info.
     * @param applicationContext the application context
     * @param transaction holding all the required information to start the transaction
     * @param transactionCallback transaction callback
     */
    @Throws(Exception::class)
    suspend fun sendMerchantCustomInfo(
        applicationContext: Context,
        transaction: Transaction,
        transactionCallback: TransactionCallback
    )

    /**
     * Cancel the on going transaction.
     * @param applicationContext the application context
     * @param transaction holding all the required information to start the transaction
     * @param transactionCallback transaction callback
     */
    @Throws(Exception::class)
    suspend fun cancelTransaction(
        applicationContext: Context,
        transaction: Transaction,
        transactionCallback: TransactionCallback
    )

    /**
     * To startup the SDK
     * @param context the context of the initiator activity
     */
    @Throws(Exception::class)
    suspend fun startUpSdk(
        context: Context,
    )

    /**
     * Unbind the service
     * @param applicationContext the application context
     */
    @Throws(Exception::class)
    suspend fun unbindKernelService(
        applicationContext: Context,
    )

    /**
     * Migrate the device to the kernel service app
     * @param context the context of the initiator activity
     * @return the status in int value
     */
    @Throws(Exception::class)
    suspend fun migrateDeviceToKernelServiceApp(
        context: Context
    ): Int?
}
