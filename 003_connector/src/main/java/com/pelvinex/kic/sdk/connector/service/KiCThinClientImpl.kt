package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.pelvinex.kic.sdk.common.ipc.AboutDevice
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.ButtonProperties
import com.pelvinex.kic.sdk.common.ipc.EnrolledMessage
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KeyRotationMessage
import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionRequestMessage
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.common.ipc.StartUpSdkMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.connector.common.util.ConnectorUtil
import com.pelvinex.kic.sdk.connector.data.EnrollmentConfig
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.data.MerchantConfig
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.connector.data.local.Preferences
import com.pelvinex.kic.sdk.connector.data.local.SupportDeviceRepository
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import com.pelvinex.kic.sdk.connector.utils.ScreenStateBroadcastReceiver
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.suspendCoroutine

/**
 * Process-wide singleton that holds all connection and session state. The plain vars are read from
 * IO coroutines and main-looper handlers without synchronization; only the screen receiver slot is
 * atomic.
 */
internal object KiCThinClientImpl : IKiCThinClient {
    /**
     * Set from the return value of bindService, which reports whether binding started, not whether
     * onServiceConnected has arrived. Every send path and unbindKernelService check this flag.
     */
    private var mIsKernelServiceBound = false
    private val mScreenStateBroadcastReceiver: AtomicReference<ScreenStateBroadcastReceiver?> = AtomicReference(null)
    /**
     * StartTransactionChannelBlock sets this flag true just before the start message is sent, and
     * handleTransactionResponseMessage sets it false once a non-"Progress" action arrives. While it
     * is true, a screen-off event does not run screenStateTransactionCheck.
     */
    private var hasOngoingTransaction = false
    private var onServiceDisconnectedForOngoingTransaction: (() -> Unit)? = null
    /**
     * Stays 0 until setAppFirstInstallTimestamp runs, which start-up, the eligibility check and a
     * transaction start each do before building their AboutMerchant.
     */
    private var timestamp: Long = 0
    /**
     * Written only by isKernelAppInstalled. getFailureReasonCode reads it first, so failure codes
     * depend on that call having run earlier in the process.
     */
    private var mIsKernelAppInstalled: Boolean = false
    private var mIsDevicePlayProtectAndVerifyAppEnabled: Boolean = false
    /**
     * This lateinit has no assignment in this file. Any send made before the service connection
     * sets it throws UninitializedPropertyAccessException. In checkEligibilityAndWait and
     * initializeAndWait that exception is caught as a send error.
     */
    private lateinit var mKernelMessenger: Messenger
    /**
     * Switches handleTransactionResponseMessage from launching the kernel's PendingIntent to
     * parsing transaction responses. StartTransactionChannelBlock sets it back to false at the
     * start of each transaction.
     */
    private var mIsKernelNFCActivityStartInitiated = false
    /**
     * Once-per-process guard for startUpSdk. It is set only after the migration check passes, so a
     * call that stops for migration can be retried. A call whose bind fails clears it again.
     */
    private var mIsStartUpSdkCalled = false
    /**
     * Fed with true or false on connect and unbind. Callers observe kernelInitializationResult
     * rather than mIsKernelServiceBound.
     */
    private val mKernelConnectionStatus: (Boolean) -> Unit = { result ->
        kernelInitializationResult.updateValue(result)
    }
    private lateinit var mKernelServiceConnection: ServiceConnection
    private const val connectorSdkVersion = "25.06.00"

    override suspend fun isKernelAppInstalled(context: Context): AboutDevice {
        ConnectorLog.v("SDK_CONNECTOR", "isKernelAppInstalled :: ${Thread.currentThread().name}")
        // The result is discarded, but the Preferences singleton is created with this context
        // before any repository lookup.
        Preferences.getInstance(context)
        var aboutDevice = AboutDevice(false)
        mIsKernelAppInstalled =
            SupportDeviceRepository.isKernelAppInstalled(context, "com.pelvinex.kic.app.kernel")
                .getOrDefault(false)
        // When the kernel app is installed, isResultPending is true. Harmful apps fail the check
        // here, but Play Protect itself is not queried on this branch.
        if (mIsKernelAppInstalled) {
            val isDeviceVerifyAppsEnabled = SupportDeviceRepository.isVerifyAppsEnabled(context)
            val isDeviceHasHarmfulApps = SupportDeviceRepository.isDeviceHasHarmfulApps(context)
            if (isDeviceVerifyAppsEnabled && !isDeviceHasHarmfulApps) {
                mIsDevicePlayProtectAndVerifyAppEnabled = true
                aboutDevice = aboutDevice.copy(isResultPending = true)
            } else {
                mIsDevicePlayProtectAndVerifyAppEnabled = false
                aboutDevice = aboutDevice.copy(
                    isResultPending = true,
                    ConnectorStatus.PlayProtectOrVerifyAppDisabled.code
                )
            }
        } else {
            // When the kernel app is not installed, the Play Protect and Verify Apps result is
            // final and isResultPending is false. Either way the flag is stored for
            // getFailureReasonCode.
            val isDevicePlayProtected = SupportDeviceRepository.isPlayProtectedEnabled(context)
            val isDeviceVerifyAppsEnabled = SupportDeviceRepository.isVerifyAppsEnabled(context)
            if (isDevicePlayProtected && isDeviceVerifyAppsEnabled) {
                aboutDevice = aboutDevice.copy(isResultPending = false)
                mIsDevicePlayProtectAndVerifyAppEnabled = true
            } else {
                mIsDevicePlayProtectAndVerifyAppEnabled = false
                aboutDevice = aboutDevice.copy(
                    isResultPending = false,
                    ConnectorStatus.PlayProtectOrVerifyAppDisabled.code
                )
            }
        }
        return aboutDevice
    }

    /**
     *  String representing package name of Kernel application.
     */
    override fun getKernelAppPackageName(): String = "com.pelvinex.kic.app.kernel"

    /**
     * Provides a ServiceConnection object for connecting the SDK to the KernelService.
     * If the service is already bound, it invokes the callback with true and returns the existing connection.
     * Otherwise, it returns a new ServiceConnection instance.
     *
     * Example usage:
     * ```
     * val serviceConnection = kernelServiceConnection { success ->
     *     if (success) {
     *         // Handle successful binding
     *     } else {
     *         // Handle binding failure
     *     }
     * }
     * ```
     *
     * @param onKernelConnectionReceived Callback function invoked with a Boolean value
     *                                   indicating success or failure of the binding process.
     * @return A ServiceConnection object for connecting to the KernelService.
     */
    private fun kernelServiceConnection(onKernelConnectionReceived: (Boolean) -> Unit): ServiceConnection {
        // If already bound, the callback fires synchronously with true and the existing connection
        // is reused. When reached from bindServiceAndWait, bindService is still called again with
        // that same connection.
        return if (!mIsKernelServiceBound) {
            KernelServiceConnection(onKernelConnectionReceived)
        } else {
            onKernelConnectionReceived(true)
            mKernelServiceConnection
        }
    }

    /**
     * Provides a kernel message handler to process messages from the KernelService.
     *
     * This function sets up a handler on the main looper for processing messages related to version checks
     * and kernel API responses, invoking the corresponding callback functions
     * with the received data (e.g., [KiCSdkVersionResponseMessage], [Bundle]).
     *
     * Example usage:
     * ```
     * val handler = kernelMessageHandler({ versionResponse ->
     *     // Handle kernel version check message
     * }, { bundle ->
     *     // Handle kernel API message
     * })
     * ```
     *
     * @param onVersionCheckResponseReceived Callback function invoked for version check messages.
     * @param onApiResponseReceived Callback function invoked with a bundle for API messages.
     * @return A [Handler] object for processing kernel messages.
     */
    @Suppress("DEPRECATION")
    private fun kernelMessageHandler(
        onVersionCheckResponseReceived: (KiCSdkVersionResponseMessage) -> Unit,
        onApiResponseReceived: (Bundle?) -> Unit
    ): Handler {
        // Replies are always dispatched on the main looper, whatever thread sent the request.
        // Listener callbacks therefore resume coroutines from the main thread.
        return KernelMessageHandler(
            onVersionCheckResponseReceived,
            onApiResponseReceived,
            Looper.getMainLooper()
        )
    }

    /**
     * Asynchronously binds to the KernelService using the provided context.
     *
     * @param context The context used for binding the service.
     * @return A boolean value indicating whether the binding was initiated successfully.
     */
    override suspend fun doBindService(context: Context): Boolean {
        ConnectorLog.v("SDK_CONNECTOR", "doBindService :: ${Thread.currentThread().name}")
        return withContext(Dispatchers.IO) {
            bindKernelService(context)
        }
    }

    /**
     * Binds to the Kernel service using the provided context.
     *
     * This function suspends until the binding process is completed or cancelled.
     *
     * Example usage:
     * ```
     * val success = bindServiceAndWait(context, intent)
     * if (success) {
     *     // Service bound successfully
     * } else {
     *     // Failed to bind service
     * }
     * ```
     *
     * @param applicationContext The context used for binding the service.
     * @param intent The intent identifying the KernelService.
     * @return A boolean value indicating whether the binding was successful.
     */
    private suspend fun bindServiceAndWait(applicationContext: Context, intent: Intent): Boolean =
        suspendCancellableCoroutine { continuation ->
            ConnectorLog.v("SDK_CONNECTOR", "bindServiceAndWait :: ${Thread.currentThread().name}")
            // The connection must be stored before bindService. unbindKernelService later passes
            // this exact instance to unbindService.
            mKernelServiceConnection =
                kernelServiceConnection(bindServiceResultListener(continuation, applicationContext))
            // On API 34 and above, BIND_ALLOW_ACTIVITY_STARTS is added. Without it the bound
            // kernel could not start its activity through the PendingIntent flow in
            // handleTransactionResponseMessage.
            val bindFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                (Context.BIND_AUTO_CREATE or Context.BIND_ALLOW_ACTIVITY_STARTS)
            } else {
                Context.BIND_AUTO_CREATE
            }
            // A false return means the system refused the bind. No connection callback will come,
            // so the continuation is resumed with false here.
            mIsKernelServiceBound =
                applicationContext.bindService(
                    intent,
                    mKernelServiceConnection,
                    bindFlag
                )
            if (!mIsKernelServiceBound) continuation.resume(false)
            // Registered after bindService, so cancelling during the bind still reaches the
            // handler, which receives the context needed to undo the binding.
            continuation.invokeOnCancellation(
                bindServiceCancellationHandler(
                    applicationContext, continuation
                )
            )
        }

    // Function to get the connection status
    override fun isServiceBound(): Boolean {
        return mIsKernelServiceBound
    }

    /**
     * The `unbindKernelService` function is responsible for unbinding the connection to the Kernel service
     * and resetting the related state.
     *
     * It only acts when the Kernel app is installed and the service is bound, and also unregisters
     * the screen state receiver.
     */
    override suspend fun unbindKernelService(context: Context) {
        // Both flags must be true. Every bind first passes the install check, which marks the app
        // installed, so in effect this checks the bound flag. The flag is reset so a later bind
        // or send does not reuse the unbound connection.
        if (mIsKernelAppInstalled && mIsKernelServiceBound) {
            context.unbindService(mKernelServiceConnection)
            mIsKernelServiceBound = false
            mKernelConnectionStatus(false)
            unregisterScreenStateBroadcastReceiver(context.applicationContext)
            ConnectorLog.w("SDK_CONNECTOR", "unbindKernelService ::  Connection unbound and state reset")
        }
    }

    /**
     * Registers a [ScreenStateBroadcastReceiver] to listen for screen on and screen off events.
     * Only one receiver is allowed to be registered at a time. If a receiver is already registered,
     * this method does nothing. When the screen turns off and there is no ongoing transaction,
     * it checks the transaction state on the IO dispatcher.
     *
     * @param applicationContext The application context used to register the receiver.
     */
    private fun registerScreenStateBroadcastReceiver(applicationContext: Context) {
        // The receiver is built before the compare-and-set check. When one is already registered,
        // the new instance is discarded and never registered.
        val receiver = ScreenStateBroadcastReceiver(onScreenStateChanged = { isScreenOn ->
            ConnectorLog.w("SDK_CONNECTOR", "ScreenStateBroadcastReceiver :: isScreenOn: $isScreenOn")
            if (!isScreenOn && !hasOngoingTransaction) {
                // A fresh scope is used per screen-off event. It is not tied to any lifecycle, so
                // the check can outlive the caller.
                CoroutineScope(Dispatchers.IO).launch {
                    screenStateTransactionCheck(applicationContext)
                }
            }
        })

        // compareAndSet keeps registration single. Two concurrent callers cannot both register,
        // and only the winner's receiver is stored for later unregistration.
        if (mScreenStateBroadcastReceiver.compareAndSet(null, receiver)) {
            ConnectorLog.i("SDK_CONNECTOR", "registerScreenStateBroadcastReceiver :: registering...")
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                applicationContext.registerReceiver(receiver, this)
            }
        }
    }

    /**
     * Atomically gets and clears the currently registered [ScreenStateBroadcastReceiver],
     * then unregisters it from the application context.
     *
     * @param applicationContext The application context used to unregister the receiver.
     */
    private fun unregisterScreenStateBroadcastReceiver(applicationContext: Context) {
        // getAndSet(null) clears the slot before unregistering, so a second concurrent call sees
        // null and skips.
        val receiverToUnregister = mScreenStateBroadcastReceiver.getAndSet(null)
        receiverToUnregister?.let {
            ConnectorLog.i("SDK_CONNECTOR", "unregisterScreenStateBroadcastReceiver:: unregistering...")
            try {
                applicationContext.unregisterReceiver(receiverToUnregister)
            } catch (e: IllegalArgumentException) {
                // Receiver was already unregistered or never registered
                ConnectorLog.w("SDK_CONNECTOR", "Receiver already unregistered or never registered: ${e.message}")
            }
        }
    }

    /**
     * Checks the eligibility of the KiC payment app on the IO dispatcher.
     *
     * @param context The context used for checking the eligibility status.
     * @return A map of eligibility keys to the related sets of codes.
     */
    override suspend fun getKiCEligibility(context: Context): Map<String, Set<Int>> {
        ConnectorLog.v("SDK_CONNECTOR", "getKiCEligibility :: ${Thread.currentThread().name}")
        return withContext(Dispatchers.IO) {
            checkKiCEligibility(context)
        }
    }

    /**
     * Retrieves the eligibility status of the KiC payment app.
     *
     * This method sends an eligibility check message to the KernelService and suspends until
     * the result is received.
     *
     * Example usage:
     * ```
     * val eligibilityResult = checkEligibilityAndWait(context)
     * ```
     *
     * @param context The context used to check the eligibility.
     * @return A map containing eligibility details.
     * @throws KiCSdkException If the message could not be sent.
     */
    @Suppress("DEPRECATION")
    private suspend fun checkEligibilityAndWait(context: Context): Map<String, Set<Int>> =
        suspendCoroutine { continuation ->
            ConnectorLog.v("SDK_CONNECTOR", "checkEligibilityAndWait :: ${Thread.currentThread().name}")
            // Declared outside try so finally can recycle it whether or not send threw.
            var mMessage: Message? = null
            try {
                val mMessageHandler = kernelMessageHandler(
                    eligibilityResponseListener(continuation),
                    eligibilityErrorListener(continuation)
                )

                val messengerResponse = Messenger(mMessageHandler)
                mMessage = Message.obtain(mMessageHandler, MESSAGE.ELIGIBILITY_CHECK.code)

                setAppFirstInstallTimestamp(context)
                val aboutMerchant = AboutMerchant(
                    android.os.Process.myPid(),
                    context.packageName,
                    "Start",
                    null,
                    timestamp,
                    connectorSdkVersion
                )
                val bundle: Bundle = Bundle()
                // The bundle's class loader is set before putParcelable so the Parcelable can be
                // unmarshalled across processes.
                bundle.classLoader = AboutMerchant::class.java.classLoader
                bundle.putParcelable("PARCELABLE_MERCHANT_KERNEL_ELIGIBILITY", aboutMerchant)
                bundle.putString("STRING_CONNECTOR_SDK_VERSION", connectorSdkVersion)
                mMessage.data = bundle
                mMessage.replyTo = messengerResponse

                // Message.send copies the message into a parcel, which is why recycling in finally
                // after send does not affect the delivered request.
                mKernelMessenger.send(mMessage)
            } catch (e: Exception) {
                ConnectorLog.v("SDK_CONNECTOR", "checkEligibilityAndWait Exception :: $e")
                // Unlike the other send paths, this one throws instead of resuming with an error
                // value. The exception escapes the suspendCoroutine block to the caller of
                // checkEligibilityAndWait.
                throw KiCSdkException(ConnectorStatus.ConnectorSendError.code.toString())
            } finally {
                mMessage?.recycle() // Recycle the Message
            }
        }

    /**
     * Initializes the Kernel with the given merchant configuration on the IO dispatcher.
     */
    @Throws(Exception::class)
    override suspend fun init(context: Context, merchantConfig: MerchantConfig): InitializeResponseMessage {
        ConnectorLog.v("SDK_CONNECTOR", "init :: ${Thread.currentThread().name}")
        return withContext(Dispatchers.IO) {
            initializeKernel(
                context,
                merchantConfig,
            )
        }
    }

    private fun setAppFirstInstallTimestamp(applicationContext: Context){
        val packageInfo = applicationContext.packageManager.getPackageInfo(
            applicationContext.packageName,
            0
        )
        // firstInstallTime is in milliseconds since the epoch. It is cached in the object for the
        // requests that carry it.
        timestamp = packageInfo.firstInstallTime
    }

    @Suppress("DEPRECATION")
    private suspend fun initializeAndWait(initializeMessage: InitializeMessage) =
        suspendCoroutine { continuation ->
            ConnectorLog.v("SDK_CONNECTOR", "initializeAndWait :: ${Thread.currentThread().name}")
            var mMessage: Message? = null
            try {
                val mMessageHandler = kernelMessageHandler(
                    initResponseListener(continuation),
                    initErrorListener(continuation)
                )

                val messengerResponse = Messenger(mMessageHandler)
                mMessage = Message.obtain(mMessageHandler, MESSAGE.INITIALIZE_SDK.code)
                val bundle = Bundle()
                bundle.classLoader = InitializeMessage::class.java.classLoader
                bundle.putParcelable(
                    "PARCELABLE_MERCHANT_KERNEL_INITIALIZATION",
                    initializeMessage
                )
                bundle.putString("STRING_CONNECTOR_SDK_VERSION", connectorSdkVersion)
                mMessage.data = bundle
                mMessage.replyTo = messengerResponse

                mKernelMessenger.send(mMessage)
            } catch (e: Exception) {
                ConnectorLog.v("SDK_CONNECTOR", "initializeAndWait Exception :: $e")
                // Send failures become a response carrying the ConnectorSendError code instead of
                // an exception, so init always returns a message.
                continuation.resume(
                    InitializeResponseMessage(
                        null,
                        ConnectorStatus.ConnectorSendError.code.toString(),
                        null
                    )
                )
            } finally {
                mMessage?.recycle() // Recycle the Message
            }
        }

    /**
     * Triggers the enrollment process for the Merchant device and receives a callback
     * when the result is available.
     *
     * This function is asynchronous and waits for the enrollment result.
     *
     * @param context The application context.
     * @param enrollmentConfig Configuration required for the enrollment process.
     * @return The enrollment response message containing success or error details.
     */
    @Throws(Exception::class)
    override suspend fun enrollDevice(
        context: Context,
        enrollmentConfig: EnrollmentConfig
    ): EnrolledResponseMessage {
        return withContext(Dispatchers.IO) {
            enrollKernelDevice(
                enrollmentConfig,
                context
            )
        }
    }

    /**
     * Triggers the authentication process for the Merchant device and receives a callback
     * when the result is available.
     *
     * This function is suspending and returns the result of the authentication process.
     *
     * @param enrolledMessage The enrollment message that will be used for the authentication process.
     * @return The result of the authentication as a [EnrolledResponseMessage].
     */
    @Suppress("DEPRECATION")
    private suspend fun authenticateDeviceAndWait(enrolledMessage: EnrolledMessage) =
        suspendCoroutine { continuation ->
            ConnectorLog.v("SDK_CONNECTOR", "authenticateDeviceAndWait :: ${Thread.currentThread().name}")
            var mMessage: Message? = null
            try {
                val mMessageHandler = kernelMessageHandler(
                    authenticateResponseListener(continuation),
                    authenticateErrorListener(continuation)
                )

                val messengerResponse = Messenger(mMessageHandler)
                mMessage = Message.obtain(mMessageHandler, MESSAGE.ENROLL_DEVICE.code)
                val bundle = Bundle()
                bundle.classLoader = EnrolledMessage::class.java.classLoader
                bundle.putParcelable("PARCELABLE_MERCHANT_KERNEL_ENROLL", enrolledMessage)
                bundle.putString("STRING_CONNECTOR_SDK_VERSION", connectorSdkVersion)
                mMessage.data = bundle
                mMessage.replyTo = messengerResponse

                mKernelMessenger.send(mMessage)
            } catch (e: RemoteException) {
                // Only RemoteException is caught here. An uninitialized messenger would propagate
                // out of the suspend call instead of producing this response.
                ConnectorLog.e("SDK_CONNECTOR", "authenticateDeviceAndWait :: Exception :: Reason Code : $${ConnectorStatus.ConnectorSendError} Message : Failed to send Authenticate SDK message}")
                continuation.resume(
                    EnrolledResponseMessage(
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        ConnectorStatus.ConnectorSendError.code,
                        null,
                        null,
                        null,
                        null
                    )
                )
                e.printStackTrace()
            } finally {
                mMessage?.recycle() // Recycle the Message
            }
        }

    /**
     * Registers an activity for NFC event capture.
     *
     * This function enables foreground dispatch for the specified activity, ensuring that the activity
     * can receive NFC events when an NFC tag is discovered.
     *
     * Example usage:
     * ```
     * registerActivityForNFC(activity)
     * ```
     *
     * @param activity The activity in which NFC-related events will be captured.
     */
    override fun registerActivityForNFC(activity: Activity) {
        // Must be called while the activity is resumed. NfcAdapter requires foreground dispatch to
        // be enabled from the foreground activity.
        enableForegroundDispatch(activity)
    }

    /**
     * Unregisters an activity from NFC event capture.
     *
     * This function disables foreground dispatch for the specified activity, ensuring that the activity
     * will no longer receive NFC events.
     *
     * Example usage:
     * ```
     * unregisterActivityForNFC(activity)
     * ```
     *
     * @param mActivity The activity to disable NFC event capture for.
     */
    override fun unregisterActivityForNFC(mActivity: Activity) {
        // Failures are ignored, so a device without NFC or an activity that is not resumed makes
        // this a no-op.
        try {
            val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(mActivity.applicationContext)
            nfcAdapter?.disableForegroundDispatch(mActivity)
        } catch (e: Exception) {
        }
    }

    /**
     * Sets the user-defined button properties in the Kernel App.
     *
     * This function sends a message to the Kernel App with the user-defined properties of the buttons
     * that will be displayed in the Kernel transaction UI.
     *
     * Example usage:
     * ```
     * setButtonProperties(buttonPropertiesList)
     * ```
     *
     * @param propertiesList A list of [ButtonProperties] objects that contain details about the buttons to be set.
     */
    override fun setButtonProperties(propertiesList: List<ButtonProperties>) {
        // Fire-and-forget: nothing waits for a reply, and the call silently does nothing when the
        // service is not bound.
        if (mIsKernelServiceBound) {
            val mMessageHandler = kernelMessageHandler(
                transactionMessageVersionListener(),
                transactionMessageApiListener()
            )

            val messengerResponse = Messenger(mMessageHandler)
            val mTransactionMessage = TransactionMessage(
                null, null, null, null,
                null, null, null, null,
                null, propertiesList, null, null
            )
            // The target handler is null here, unlike the other requests. Only replyTo routes
            // replies back.
            val mMessage = Message.obtain(null, MESSAGE.SET_BUTTON_PROPERTIES.code)
            val bundle = Bundle()
            bundle.classLoader = TransactionMessage::class.java.classLoader
            bundle.putParcelable("PARCELABLE_MERCHANT_KERNEL_TRANSACTION", mTransactionMessage)
            bundle.putString("STRING_CONNECTOR_SDK_VERSION", connectorSdkVersion)
            mMessage.data = bundle
            mMessage.replyTo = messengerResponse

            try {
                mKernelMessenger.send(mMessage)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Enables foreground dispatch of NFC tech discovery events to the given activity.
     *
     * @param mActivity The activity to enable foreground dispatching for.
     */
    private fun enableForegroundDispatch(mActivity: Activity) {
        try {
            // SINGLE_TOP delivers the NFC intent to the running activity through onNewIntent
            // rather than creating another instance.
            val flag = Intent.FLAG_ACTIVITY_SINGLE_TOP

            // Create an intent that launches the activity with the single top flag to prevent re-creation
            val intent = Intent(mActivity, mActivity.javaClass).addFlags(flag)
            val pendingIntent: PendingIntent =
                PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_MUTABLE)
            val ntech = IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
            // addDataType can throw MalformedMimeTypeException, which the outer catch handles.
            ntech.addDataType("text/plain")

            val filters: Array<IntentFilter?> = arrayOf(ntech)
            // Each inner array is one alternative. A tag matches if it supports NfcA, or NfcB, or
            // IsoDep.
            val techLists = arrayOf(
                arrayOf(NfcA::class.java.name),
                arrayOf(NfcB::class.java.name),
                arrayOf(IsoDep::class.java.name)
            )

            try {
                val nfcAdapter: NfcAdapter? =
                    NfcAdapter.getDefaultAdapter(mActivity.applicationContext)
                nfcAdapter?.enableForegroundDispatch(
                    mActivity,
                    pendingIntent,
                    filters,
                    techLists
                )
            } catch (e: Exception) {
                // Rethrown so the caller learns that NFC capture is not registered.
                throw e
            }
        } catch (e: IntentFilter.MalformedMimeTypeException) {
        }
    }

    /**
     * Starts a buyer transaction in the KernelService.
     *
     * @param activity The activity from which the transaction is started.
     * @param transaction An instance of the Transaction class containing the transaction details.
     * @return A flow of [TransactionResponseMessage] representing the result of the transaction.
     */
    @Suppress("DEPRECATION")
    @Throws(Exception::class)
    override suspend fun startTransaction(
        activity: Activity,
        transaction: Transaction,
    ): Flow<TransactionResponseMessage> {
        // The block's work runs only when the flow is collected, and it runs again for each
        // collector.
        return channelFlow {
            startKernelTransaction(activity, transaction)
        }
    }

    /**
     * Sends merchant custom information to the KernelService.
     * The information is transmitted via a custom transaction message.
     *
     * @param context The Context required for binding to the KernelService.
     * @param merchantCustomInfo A String containing the custom information to be sent.
     * @return A flow of [TransactionResponseMessage] representing the result of sending the custom information.
     */
    @Suppress("DEPRECATION")
    @Throws(Exception::class)
    override suspend fun sendMerchantCustomInfo(
        context: Context,
        merchantCustomInfo: String
    ): Flow<TransactionResponseMessage> {
        return channelFlow {
            sendKernelMerchantCustomInfo(context, merchantCustomInfo)
        }
    }

    /**
     * Cancels the current transaction.
     *
     * This function cancels the transaction in the `KernelService` on the IO dispatcher and
     * waits for the result.
     *
     * @param context The application context used to bind the service.
     * @return A TransactionResponseMessage indicating the result of the transaction cancellation.
     */
    @Suppress("DEPRECATION")
    @Throws(Exception::class)
    override suspend fun cancelTransaction(context: Context): TransactionResponseMessage {
        return withContext(Dispatchers.IO) {
            cancelKernelTransaction(context)
        }
    }

    /**
     * Sends a cancel transaction message and waits for the result.
     *
     * This function sends a cancel message to the `KernelService` and waits for a result
     * indicating whether the transaction was successfully cancelled or if an error occurred.
     *
     * @param transactionMessage The message to be sent to the kernel for cancellation.
     * @return A TransactionResponseMessage containing the result of the cancellation process.
     */
    @Suppress("DEPRECATION")
    private suspend fun sendCancelMessageAndWait(transactionMessage: TransactionMessage) =
        suspendCoroutine { continuation ->
            var mMessage: Message? = null
            try {
                ConnectorLog.v("SDK_CONNECTOR", "sendCancelMessageAndWait :: ${Thread.currentThread().name}")
                val mMessageHandler = kernelMessageHandler(
                    cancelMessageResponseListener(continuation),
                    cancelMessageErrorListener(continuation),
                )

                val messengerResponse = Messenger(mMessageHandler)
                mMessage = Message.obtain(mMessageHandler, MESSAGE.CANCEL_TRANSACTION.code)
                val bundle = Bundle()
                bundle.classLoader = TransactionMessage::class.java.classLoader
                bundle.putParcelable("PARCELABLE_MERCHANT_KERNEL_TRANSACTION", transactionMessage)
                bundle.putString("STRING_CONNECTOR_SDK_VERSION", connectorSdkVersion)
                mMessage.data = bundle
                mMessage.replyTo = messengerResponse
                mKernelMessenger.send(mMessage)
            } catch (e: RemoteException) {
                // The reason is derived from cached install and security flags, so a send failure
                // is reported as the most basic unmet precondition. Binding error is the fallback.
                val reason: Int = getFailureReasonCode()
                ConnectorLog.e("SDK_CONNECTOR", "sendCancelMessageAndWait :: Exception :: Reason Code : $reason Message : Failed to send Transaction message}")
                continuation.resume(
                    TransactionResponseMessage(
                        null,
                        null,
                        null,
                        TransactionActionStatus.OnFailure.toString(),
                        reason,
                        null,
                        null,
                        null,
                        null,
                    )
                )
                e.printStackTrace()
            }
        }

    @Throws(Exception::class)
    override suspend fun startUpSdk(context: Context) {
        // Repeated calls in the same process are ignored after the first successful pass of the
        // migration check.
        if (mIsStartUpSdkCalled) {
            ConnectorLog.w("SDK_CONNECTOR", "Startup already called in this Session")
            return
        }
        val isDeviceMigrationNeeded = ConnectorUtil.isDeviceMigrationNeeded(context)
        // When migration is needed, start-up is skipped and mIsStartUpSdkCalled stays false so a
        // later call can proceed.
        if (isDeviceMigrationNeeded) {
            ConnectorLog.w("SDK_CONNECTOR", "startUpSdk ::  Device Migration Needed")
            return
        }

        mIsStartUpSdkCalled = true

        if (mIsKernelServiceBound) {
            handleStartUpSdkMessage(context)
        } else {
            // If service is not bound, bind the service and wait for kernelService response
            val bindStatus = doBindService(context)
            // If binding fails, no start-up message is sent and mIsStartUpSdkCalled is cleared, so
            // a later call retries.
            if (bindStatus) {
                /* Service is bound, now send the start up message after binding is done */
                handleStartUpSdkMessage(context)
            } else {
                mIsStartUpSdkCalled = false
            }
        }
    }

    private fun handleStartUpSdkMessage(context: Context) {
        ConnectorLog.v("SDK_CONNECTOR", "handleStartUpSdkMessage :: ${Thread.currentThread().name}")
        val mMessageHandler = kernelMessageHandler(
            startUpSdkVersionListener(),
            startUpSdkApiListener()
        )

        val messengerResponse = Messenger(mMessageHandler)
        val message = Message.obtain(mMessageHandler, MESSAGE.START_UP_SDK.code)
        // This must run before AboutMerchant is built, because the message carries the cached
        // timestamp.
        setAppFirstInstallTimestamp(context)
        val bundle = Bundle()
        bundle.classLoader = StartUpSdkMessage::class.java.classLoader
        bundle.putParcelable(
            "PARCELABLE_MERCHANT_KERNEL_START_UP_SDK",
            StartUpSdkMessage(
                AboutMerchant(
                    android.os.Process.myPid(),
                    context.packageName,
                    "Start",
                    null,
                    timestamp,
                    connectorSdkVersion
                )
            )
        )
        bundle.putString("STRING_CONNECTOR_SDK_VERSION", connectorSdkVersion)
        message.data = bundle
        message.replyTo = messengerResponse
        // Unlike the other senders, send here is not wrapped in a try block. A RemoteException, or
        // an uninitialized messenger, propagates to startUpSdk.
        mKernelMessenger.send(message)
    }

    /**
     * Migrates the device keys to the Kernel Service App.
     *
     * The key rotation status is requested first; only when key rotation is needed is the
     * migration key rotation performed.
     *
     * @param context The context used for initializing services and content providers.
     * @return The status code of the migration process (e.g., success or failure).
     */
    @Suppress("DEPRECATION")
    override suspend fun migrateDeviceToKernelServiceApp(context: Context): Int {
        // The response is typed Any. Only a KeyRotationResponseMessage is acted on, and any other
        // result leaves the failure code in place.
        val keyRotationResult: Any = withContext(Dispatchers.IO) {
            requestKeyRotationMessage(context)
        }

        ConnectorLog.v("SDK_CONNECTOR", "$keyRotationResult")

        // IntRef lets migrateKeyRotationOnIo write the result back into this local from another
        // context.
        val status: Ref.IntRef = Ref.IntRef()
        status.element = ThinClientPrepareStatus.KeyRotationFailure.code

        if (keyRotationResult is KeyRotationResponseMessage) {
            val keyRotationResponseMessage: KeyRotationResponseMessage = keyRotationResult
            // Rotation runs only for the KeyRotationNeeded code. Any other status is returned as
            // is, and a null status maps to KeyRotationFailure.
            if (keyRotationResponseMessage.statusCode != null && keyRotationResponseMessage.statusCode == ThinClientPrepareStatus.KeyRotationNeeded.code) {
                withContext(Dispatchers.IO) {
                    migrateKeyRotationOnIo(keyRotationResponseMessage, context, status)
                }
            } else {
                status.element =
                    keyRotationResponseMessage.statusCode
                        ?: ThinClientPrepareStatus.KeyRotationFailure.code
            }
        }
        //Return the key rotation status code.
        return status.element
    }

    /**
     * Cancels a pay-by-link transaction asynchronously.
     *
     * This method sends a cancellation message to the KernelService and returns the result
     * of the cancellation request.
     *
     * @param context The application context used to bind to the KernelService.
     * @param transaction The transaction object that contains the details of the transaction
     *                    that is being canceled.
     * @return A [TransactionResponseMessage] containing the result of the cancellation request,
     *         including the transaction status and any error codes if applicable.
     */
    @Suppress("DEPRECATION")
    override suspend fun cancelPayByLink(
        context: Context,
        transaction: Transaction
    ): TransactionResponseMessage {
        return withContext(Dispatchers.IO) {
            cancelKernelPayByLink(context, transaction)
        }
    }

    /**
     * Sends a cancel message for a pay-by-link transaction and waits for a response.
     *
     * This method suspends and sends a cancel request to the KernelService.
     * The response is handled using a callback mechanism.
     *
     * @param transactionMessage The transaction message containing details about the transaction
     *                           to be canceled.
     * @return A [TransactionResponseMessage] containing the result of the cancellation request,
     *         including the transaction status and any error codes if applicable.
     */
    @Suppress("DEPRECATION")
    private suspend fun sendCancelPayByLinkMessageAndWait(transactionMessage: TransactionMessage) =
        suspendCancellableCoroutine { continuation ->
            var mMessage: Message? = null
            try {
                ConnectorLog.v("SDK_CONNECTOR", "sendCancelPayByLinkMessageAndWait :: ${Thread.currentThread().name}")
                val mMessageHandler = kernelMessageHandler(
                    cancelPayByLinkResponseListener(continuation),
                    cancelPayByLinkErrorListener(continuation),
                )

                val messengerResponse = Messenger(mMessageHandler)
                mMessage = Message.obtain(mMessageHandler, MESSAGE.CANCEL_PAY_BY_LINK.code)
                val bundle = Bundle()
                bundle.classLoader = TransactionMessage::class.java.classLoader
                bundle.putParcelable(
                    "PARCELABLE_MERCHANT_KERNEL_TRANSACTION",
                    transactionMessage
                )
                bundle.putString("STRING_CONNECTOR_SDK_VERSION", connectorSdkVersion)
                mMessage.data = bundle
                mMessage.replyTo = messengerResponse
                mKernelMessenger.send(mMessage)
            } catch (e: RemoteException) {
                ConnectorLog.e("SDK_CONNECTOR", "sendCancelPayByLinkMessageAndWait :: Exception :: Reason Code : ${ConnectorStatus.ConnectorSendError} Message : Failed to send Transaction message}")
                val reasonCode = getFailureReasonCode()
                continuation.resume(
                    TransactionResponseMessage(
                        null,
                        null,
                        null,
                        TransactionActionStatus.OnFailure.toString(),
                        reasonCode,
                        null,
                        null,
                        null,
                        null,
                    )
                )
                e.printStackTrace()
            }
        }

    /**
     * Retrieves the transaction configuration from the KernelService.
     *
     * This method sends a message asynchronously to the KernelService and waits for the response.
     *
     * @param context The application context used for binding to the KernelService.
     * @return A [TransactionConfigResponseMessage] containing transaction configuration details.
     */
    @Suppress("DEPRECATION")
    override suspend fun getTransactionConfig(context: Context): TransactionConfigResponseMessage {
        return withContext(Dispatchers.IO) {
            getKernelTransactionConfig(context)
        }
    }

    /**
     * Sends a message to the KernelService to retrieve the transaction configuration.
     *
     * @param transactionConfigMessage A [TransactionConfigMessage] associated with the transaction.
     * @return A [TransactionConfigResponseMessage] containing the transaction configuration details.
     */
    @Suppress("DEPRECATION")
    private suspend fun sendTransactionConfigMessageAndWait(transactionConfigMessage: TransactionConfigMessage) =
        suspendCoroutine { continuation ->
            var mMessage: Message? = null
            try {
                ConnectorLog.v("SDK_CONNECTOR", "sendTransactionConfigMessageAndWait :: ${Thread.currentThread().name}")
                val mMessageHandler = kernelMessageHandler(
                    transactionConfigResponseListener(continuation),
                    transactionConfigErrorListener(continuation),
                )

                val messengerResponse = Messenger(mMessageHandler)
                mMessage = Message.obtain(mMessageHandler, MESSAGE.TRANSACTION_CONFIG.code)
                val bundle = Bundle()
                bundle.classLoader = TransactionConfigMessage::class.java.classLoader
                bundle.putParcelable(
                    "PARCELABLE_MERCHANT_KERNEL_TRANSACTION_CONFIG",
                    transactionConfigMessage
                )
                bundle.putString("STRING_CONNECTOR_SDK_VERSION", connectorSdkVersion)
                mMessage.data = bundle
                mMessage.replyTo = messengerResponse
                mKernelMessenger.send(mMessage)
            } catch (e: RemoteException) {
                val reasonCode = getFailureReasonCode()
                ConnectorLog.e("SDK_CONNECTOR", "sendTransactionConfigMessageAndWait :: Exception :: Reason Code : $reasonCode Message : Failed to send TransactionConfig message}")
                continuation.resume(TransactionConfigResponseMessage(reasonCode, null, null))
                e.printStackTrace()
            }
        }

    /**
     * Initiates key rotation by constructing and sending a KeyRotation message to the Kernel Service App,
     * and handling the corresponding response.
     *
     * @param message A [KeyRotationMessage] containing the data required for key rotation.
     * @return The result of the key rotation process as an [Int].
     */
    @Suppress("DEPRECATION")
    private suspend fun rotateKeys(message: KeyRotationMessage): Int =
        suspendCoroutine { continuation ->
            val status = Ref.IntRef()
            // Shared with the API listener, which uses it to avoid resuming the continuation more
            // than once.
            val resumed = Ref.BooleanRef()
            var mMessage: Message? = null
            try {
                ConnectorLog.v("SDK_CONNECTOR", "rotateKeys :: ${Thread.currentThread().name}")
                ConnectorLog.v("SDK_CONNECTOR", message.toString())
                ConnectorLog.v("SDK_CONNECTOR", message.toString())
                val mMessageHandler = kernelMessageHandler(
                    keyRotationResponseListener(continuation),
                    keyRotationApiListener(status, resumed, continuation)
                )

                val messengerResponse = Messenger(mMessageHandler)
                mMessage = Message.obtain(mMessageHandler, MESSAGE.KEY_ROTATION.code)
                val bundle = Bundle()
                bundle.classLoader = KeyRotationMessage::class.java.classLoader
                bundle.putParcelable("PARCELABLE_MERCHANT_KERNEL_KEY_ROTATION", message)
                bundle.putString("STRING_CONNECTOR_SDK_VERSION", connectorSdkVersion)
                mMessage.data = bundle
                mMessage.replyTo = messengerResponse
                mKernelMessenger.send(mMessage)
            } catch (e: RemoteException) {
                // No reply will come after a failed send, so the rotation ends as a failure.
                e.printStackTrace()
                if (resumed.element.not()) {
                    resumed.element = true
                    continuation.resume(ThinClientPrepareStatus.KeyRotationFailure.code)
                }
            } finally {
                mMessage?.recycle() // Recycle the Message
            }
        }

    /**
     * Sends a key rotation message to the Kernel Service App and waits for a response.
     *
     * @param keyRotationMessage The message containing data related to key rotation.
     * @return A [KeyRotationResponseMessage] containing the result of the key rotation operation.
     */
    @Suppress("DEPRECATION")
    private suspend fun performKR(keyRotationMessage: KeyRotationMessage) =
        suspendCoroutine { continuation ->
            val mMessageHandler = kernelMessageHandler(
                performKeyRotationResponseListener(continuation),
                performKeyRotationErrorListener(continuation),
            )

            val messengerResponse = Messenger(mMessageHandler)
            // No try block here. A send failure throws out of performKR instead of returning an
            // error response.
            val mMessage = Message.obtain(mMessageHandler, MESSAGE.KEY_ROTATION_MIGRATION.code)
            val bundle = Bundle()
            bundle.classLoader = KeyRotationMessage::class.java.classLoader
            bundle.putParcelable(
                "PARCELABLE_MERCHANT_KERNEL_KEY_ROTATION",
                keyRotationMessage
            )
            bundle.putString("STRING_CONNECTOR_SDK_VERSION", connectorSdkVersion)
            mMessage.data = bundle
            mMessage.replyTo = messengerResponse
            mKernelMessenger.send(mMessage)
        }

    override suspend fun getKiCSdkVersion(context: Context): KiCSdkVersionResponseMessage {
        return withContext(Dispatchers.IO) {
            getKernelKiCSdkVersion(context)
        }
    }

    /**
     * Sends a request to the KernelService to retrieve the KiC SDK Version.
     *
     * @param kiCSDKVersionRequestMessage A [KiCSdkVersionRequestMessage] to send to the KernelService.
     * @return A [KiCSdkVersionResponseMessage] containing the KiC SDK version.
     */
    @Suppress("DEPRECATION")
    private suspend fun sendKiCSdkVersionRequestAndWait(kiCSDKVersionRequestMessage: KiCSdkVersionRequestMessage) =
        suspendCoroutine { continuation ->
            var mMessage: Message? = null
            try {
                ConnectorLog.v("SDK_CONNECTOR", "sendKiCSDKVersionRequestAndWait :: ${Thread.currentThread().name}")
                val mMessageHandler = kernelMessageHandler(
                    kiCSdkVersionResponseListener(continuation),
                    kiCSdkVersionErrorListener(continuation),
                )

                val messengerResponse = Messenger(mMessageHandler)
                mMessage = Message.obtain(mMessageHandler, MESSAGE.KIC_SDK_VERSION.code)
                val bundle = Bundle()
                // The class loader comes from TransactionConfigMessage. This works only if both
                // message classes share one loader.
                bundle.classLoader = TransactionConfigMessage::class.java.classLoader
                bundle.putParcelable(
                    "PARCELABLE_MERCHANT_KERNEL_KIC_SDK_VERSION",
                    kiCSDKVersionRequestMessage
                )
                bundle.putString("STRING_CONNECTOR_SDK_VERSION", connectorSdkVersion)
                mMessage.data = bundle
                mMessage.replyTo = messengerResponse
                mKernelMessenger.send(mMessage)
            } catch (e: RemoteException) {
                val reasonCode = getFailureReasonCode()
                ConnectorLog.e("SDK_CONNECTOR", "sendKiCSdkVersionRequestAndWait :: Exception :: Reason Code : $reasonCode Message : Failed to send TransactionConfig message}")
                // An empty version string marks the failure, with reasonCode identifying the
                // cause.
                continuation.resume(KiCSdkVersionResponseMessage(reasonCode, "", null))
                e.printStackTrace()
            }
        }

    /**
     * Handles the response received from the Kernel Service.
     *
     * This function processes the incoming [TransactionResponseMessage] or [PendingIntent] and takes
     * the necessary action based on the response. It can trigger a new activity for NFC detection,
     * unregister components, and handle other logic depending on the action specified in the response.
     *
     * @param kernelMsgBundle A [Bundle] containing the response from the kernel.
     * @param activity The [Activity] instance whose component callbacks are unregistered once the
     *                 transaction is no longer in progress.
     * @param configCallback The [ComponentCallbacks] instance that may be unregistered as part of
     *                       handling the transaction response.
     * @return A [TransactionResponseMessage] indicating the result of the transaction, or null if
     *         the transaction response should not trigger any callbacks.
     */
    fun handleTransactionResponseMessage(
        kernelMsgBundle: Bundle,
        activity: Activity,
        configCallback: ComponentCallbacks
    ): TransactionResponseMessage? {
        try {
            // The first bundle in a session is expected to carry a PendingIntent to launch the
            // kernel's NFC activity. Only after that launch are bundles parsed as transaction
            // responses.
            if (mIsKernelNFCActivityStartInitiated) {
                val transactionResponseMessage =
                    KernelMessageParser.parseTransactionResponseMessage(kernelMsgBundle)
                // Any action other than "Progress" is treated as terminal. The configuration
                // callback is removed and screen-off checks are allowed again.
                if (transactionResponseMessage.action != "Progress") {
                    activity.unregisterComponentCallbacks(
                        configCallback
                    )
                    hasOngoingTransaction = false
                }
                return transactionResponseMessage
            } else {
                val pendingIntent =
                    KernelMessageParser.parsePendingIntentForActivityStartRequestMessage(
                        kernelMsgBundle
                    )
                // If the bundle holds no PendingIntent, the flag stays false and the next bundle
                // is again treated as a launch request.
                pendingIntent?.let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        val options: ActivityOptions = ActivityOptions.makeBasic().apply {
                            // From API 34, the sender must opt in to background activity starts
                            // explicitly. Without this option the kernel activity may be blocked
                            // from launching.
                            this.pendingIntentBackgroundActivityStartMode =
                                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                        }
                        it.send(options.toBundle())
                    } else {
                        it.send()
                    }
                    mIsKernelNFCActivityStartInitiated = true
                }
            }
        } catch (e: Exception) {
            // Parse or send failures are logged and yield null, the same result as a
            // launch-request bundle, so callers cannot tell the two apart.
            ConnectorLog.e("SDK_CONNECTOR", "Exception while handling transactionResponseMessage :: " + e.message)
        }
        return null
    }

    /**
     * Determines the failure reason code for the KiC payment app based on its availability and
     * security settings. This method evaluates the following:
     *
     * - Whether the KiC payment app is installed.
     * - Whether the required security settings (`Play Protect` and `Verify Apps`) are enabled.
     *
     * Based on these checks, the method returns an appropriate reason code indicating the status of
     * the payment app:
     *
     * - `KernelAppNotInstalled`: The KiC payment app is not installed on the device.
     * - `PlayProtectOrVerifyAppDisabled`: Either `Play Protect` or `Verify Apps` is disabled.
     * - `BindingError`: The app is installed and eligible, but a binding error occurred.
     *
     * @return An integer representing the reason code for the KiC payment app's current status.
     */
    private fun getFailureReasonCode(): Int {
        // The order sets priority. A missing app is reported before a security setting, and both
        // come before a generic binding error.
        return when {
            !mIsKernelAppInstalled -> ConnectorStatus.KernelAppNotInstalled.code
            !mIsDevicePlayProtectAndVerifyAppEnabled -> ConnectorStatus.PlayProtectOrVerifyAppDisabled.code
            else -> ConnectorStatus.BindingError.code
        }
    }

    @Suppress("DEPRECATION")
    private class KernelMessageHandler(
        private val onVersionCheckResponseReceived: (KiCSdkVersionResponseMessage) -> Unit,
        private val onApiResponseReceived: (Bundle?) -> Unit,
        looper: Looper
    ) : Handler(looper) {

        /**
         * Only the kernel version check reply goes to the version callback. Every other code,
         * including errors, is passed to the API callback with a bundle that may be null.
         */
        override fun handleMessage(msg: Message) {
            if (msg.what == MESSAGE.KIC_KERNEL_VERSION_CHECK.code) {
                onVersionCheckResponseReceived(KernelMessageParser.parseKernelVersionFromResponse(msg.data))
            } else {
                onApiResponseReceived(msg.data)
            }
        }
    }
}
