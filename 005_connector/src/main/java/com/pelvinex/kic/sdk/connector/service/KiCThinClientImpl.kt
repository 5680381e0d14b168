/*
 * Connects the host app to a separate kernel app through a bound service and Android Messenger
 * IPC. Binding stores the kernel's Messenger. Each request then packs a Parcelable payload, and
 * usually the connector version string, into a Bundle and sends it with a replyTo Messenger. That
 * Messenger's main-looper Handler separates version-check replies from API replies. One-shot calls
 * suspend until their handler resumes the continuation, while transaction calls return
 * channelFlows that emit each parsed reply until the collector stops. Process-wide flags for
 * bound, installed, device settings and ongoing transaction link binding, the screen-off receiver,
 * failure codes and transactions, so a bind must complete before any send.
 */
package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.ComponentCallbacks
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.Configuration
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.util.Log

import com.pelvinex.kic.sdk.common.ipc.AboutDevice
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.ButtonProperties
import com.pelvinex.kic.sdk.common.ipc.Constants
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
import com.pelvinex.kic.sdk.common.ipc.UnenrollDeviceMessage
import com.pelvinex.kic.sdk.common.ipc.UnenrollDeviceResponseMessage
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
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import com.pelvinex.kic.sdk.connector.utils.ScreenStateBroadcastReceiver

import io.ktor.util.reflect.instanceOf

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * State lives in plain vars on this singleton and is read and written from IO-dispatcher threads,
 * main-looper handlers and service callbacks. Only the screen receiver slot uses an atomic, so the
 * order of calls between binding, startup and transactions matters for what each method sees.
 */
internal object KiCThinClientImpl : IKiCThinClient {
    private const val TAG = "SDK_CONNECTOR"

    /**
     * A ready connection sets all three flags. A lost connection clears only the bound flag, so a
     * disconnect does not make getFailureReasonCode report the app as not installed.
     */
    private val mKernelConnectionStatus: (Boolean) -> Unit = { isKernelConnectionReady ->
        mIsKernelServiceBound = isKernelConnectionReady
        if (isKernelConnectionReady) {
            mIsKernelAppInstalled = true
            mIsDevicePlayProtectAndVerifyAppEnabled = true
        }
    }
    /**
     * Assigned in bindServiceAndWait and reused by unbindKernelService and by the cancellation
     * handler. unbindKernelService reaches it only after the bound flag is true, and only a bind
     * can set that flag.
     */
    private lateinit var mKernelServiceConnection: ServiceConnection
    /**
     * Holds the single registered screen receiver. compareAndSet on register and getAndSet on
     * unregister keep registration and unregistration to one each, even when the connect callback
     * and startTransaction both try to register.
     */
    private val mScreenStateBroadcastReceiver: AtomicReference<ScreenStateBroadcastReceiver?> =
        AtomicReference(null)
    /**
     * Set to true by startTransaction before its request is sent. Cleared when a final transaction
     * response arrives or the transaction flow ends. The screen-off receiver reads it to skip
     * unbinding, and onServiceDisconnected reads it to decide whether to notify the open
     * transaction.
     */
    private var hasOngoingTransaction: Boolean = false
    /**
     * Installed by startTransaction to push a ScreenTurnedOff response into the open flow when the
     * service disconnects mid-transaction. Reset to null when that flow closes, so a later
     * disconnect cannot send into a closed channel.
     */
    private var onServiceDisconnectedForOngoingTransaction: (() -> Unit)? = null

    /**
     * Set only in onServiceConnected and used by every send. A send before any connection throws
     * UninitializedPropertyAccessException. The wait helpers that catch Exception turn it into a
     * send-error result, while those catching only RemoteException let it propagate.
     */
    private lateinit var mKernelMessenger: Messenger
    /**
     * A fresh deferred is created per bind attempt and completed once the service connects.
     */
    private var messengerInitialized: CompletableDeferred<Unit>? = null
    private var mIsKernelServiceBound: Boolean = false
    private var mIsDevicePlayProtectAndVerifyAppEnabled = false
    private var mIsKernelAppInstalled = false
    private var mIsStartUpSdkCalled = false
    /**
     * The host app's first-install time in milliseconds, written by setAppFirstInstallTimestamp
     * from init and handleStartUpSdkMessage. Any AboutMerchant built before either has run carries
     * 0L.
     */
    private var timestamp: Long = 0L
    /**
     * False until the kernel's pending intent for its NFC activity has been sent during the
     * current transaction on the older-version reply path.
     */
    private var mIsKernelNFCActivityStartInitiated: Boolean = false

    /**
     * Latency markers whose differences with the current time are only logged under the "Latency
     * Connector" tag. enrollDeviceStartTime is read here but never written by this object.
     */
    var bindingTime: Long = 0L
    var startupSDKStartingTime: Long = 0L
    var enrollDeviceStartTime: Long = 0L
    var transactionStartTime: Long = 0L

    //Checks if the Kernel app is installed and play protect and verify app status
    override suspend fun isKernelAppInstalled(context: Context): AboutDevice {
        ConnectorLog.v(TAG, "isKernelAppInstalled :: ${Thread.currentThread().name}")
        Preferences.getInstance(context)
        // Starts as not installed with the second field at its default. copy() replaces fields
        // positionally, so copy(true) marks the app as installed and keeps that default.
        var aboutDevice = AboutDevice(false)
        // getOrDefault(false) treats a failed lookup the same as the package being absent.
        mIsKernelAppInstalled =
            SupportDeviceRepository.isKernelAppInstalled(
                context,
                "com.pelvinex.kic.app.kernel"
            ).getOrDefault(false)
        // With the kernel installed, only the verify-apps setting and the harmful-app scan decide
        // the result. For example, verify-apps on with one harmful app found yields
        // AboutDevice(true, PlayProtectOrVerifyAppDisabled.code).
        if (mIsKernelAppInstalled) {
            val verifyAppsSettingsSetOn =
                SupportDeviceRepository.isVerifyAppsEnabled(context)
            val deviceContainsHarmfulApps =
                SupportDeviceRepository.isDeviceHasHarmfulApps(context)
            if (verifyAppsSettingsSetOn && !deviceContainsHarmfulApps) {
                mIsDevicePlayProtectAndVerifyAppEnabled = true
                aboutDevice = aboutDevice.copy(true)
            } else {
                mIsDevicePlayProtectAndVerifyAppEnabled = false
                aboutDevice = aboutDevice.copy(
                    true,
                    ConnectorStatus.PlayProtectOrVerifyAppDisabled.code
                )
            }
        } else {
            // Without the kernel, both the play protect and verify-apps settings must be on, and
            // no harmful-app scan runs. Either setting off yields AboutDevice(false,
            // PlayProtectOrVerifyAppDisabled.code).
            val playProtectSettingsSetOn =
                SupportDeviceRepository.isPlayProtectedEnabled(context)
            val verifyAppsSettingsSetOn =
                SupportDeviceRepository.isVerifyAppsEnabled(context)
            // The flag set here is later read by getFailureReasonCode to choose between the
            // settings error and a binding error.
            mIsDevicePlayProtectAndVerifyAppEnabled =
                if (playProtectSettingsSetOn && verifyAppsSettingsSetOn) {
                    aboutDevice = aboutDevice.copy(false)
                    true
                } else {
                    aboutDevice = aboutDevice.copy(
                        false,
                        ConnectorStatus.PlayProtectOrVerifyAppDisabled.code
                    )
                    false
                }
        }
        return aboutDevice
    }

    /**
     * Returns the same literal that isKernelAppInstalled checks. Binding instead builds its
     * component from Constants.KERNEL_APP_PACKAGE_NAME.
     */
    override fun getKernelAppPackageName(): String {
        return "com.pelvinex.kic.app.kernel"
    }

    /**
     * When the bound flag is false, builds a new connection whose callbacks report through
     * onKernelConnectionReceived. When it is already true, reports true synchronously and hands
     * back the existing connection, so the caller's continuation is resumed before bindService is
     * even called.
     */
    private fun kernelServiceConnection(
        appContext: Context,
        onKernelConnectionReceived: (Boolean) -> Unit
    ): ServiceConnection =
        if (!mIsKernelServiceBound) {
            object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    // The Messenger is stored before the callback runs, so a caller resumed with
                    // true can send immediately.
                    mKernelMessenger = Messenger(service)
                    messengerInitialized?.complete(Unit)
                    onKernelConnectionReceived.invoke(true)
                }

                /**
                 * Clears the flags first, then drops the screen receiver, then notifies an open
                 * transaction so its flow can emit the ScreenTurnedOff response.
                 */
                override fun onServiceDisconnected(name: ComponentName?) {
                    onKernelConnectionReceived.invoke(false)
                    unregisterScreenStateBroadcastReceiver(appContext)
                    if (hasOngoingTransaction) {
                        onServiceDisconnectedForOngoingTransaction?.invoke()
                    }
                }
            }
        } else {
            onKernelConnectionReceived.invoke(true)
            mKernelServiceConnection
        }

    /**
     * A separate handler is built per request so each reply reaches only that request's
     * continuation or flow. It runs on the main looper. A reply whose what equals KIC_SDK_VERSION
     * is parsed as a version response, which callers treat as a failure signal. Any other reply
     * goes unparsed to the API callback.
     */
    private fun kernelMessageHandler(
        onVersionCheckResponseReceived: (KiCSdkVersionResponseMessage) -> Unit,
        onApiResponseReceived: (Bundle) -> Unit
    ): Handler {
        return object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                val bundle = msg.data
                if (msg.what == MESSAGE.KIC_SDK_VERSION.code) {
                    onVersionCheckResponseReceived(
                        KernelMessageParser.parseKiCSdkVersionResponseMessage(bundle)
                    )
                } else {
                    onApiResponseReceived(bundle)
                }
            }
        }
    }

    //Binds to the kernel service in the Kernel app
    override suspend fun doBindService(context: Context): Boolean {
        ConnectorLog.v(TAG, "doBindService :: ${Thread.currentThread().name}")
        printCurrentTime("doBindService start")
        // Binding runs on the IO dispatcher and suspends until the connection callback reports, or
        // until bindService returns false.
        return withContext(Dispatchers.IO) {
            val applicationContext = context.applicationContext
            val explicitIntent = Intent()
            explicitIntent.apply {
                // An explicit component (the KernelMessageService class inside the kernel package)
                // plus the action and DEFAULT category identify the target service.
                component = ComponentName(
                    Constants.KERNEL_APP_PACKAGE_NAME,
                    "${Constants.KERNEL_APP_PACKAGE_NAME}.KernelMessageService"
                )
                action = Constants.KERNEL_APP_ACTION
                addCategory("android.intent.category.DEFAULT")
            }

            explicitIntent.putExtra("bind", "bindService")

            return@withContext bindServiceAndWait(applicationContext, explicitIntent)
        }
    }

    /**
     * The coroutine resumes from the connection callback, not from the bindService result. If
     * bindService returns false, no callback arrives, so the call resumes with false at once.
     */
    private suspend fun bindServiceAndWait(applicationContext: Context, intent: Intent): Boolean {
        return suspendCancellableCoroutine { continuation ->
            ConnectorLog.v(TAG, "bindServiceAndWait :: ${Thread.currentThread().name}")
            // A new deferred replaces any earlier one on every bind attempt.
            messengerInitialized = CompletableDeferred()
            // The callback updates the shared flags, registers the screen receiver on connect, and
            // resumes only while the continuation is still active. Later connect or disconnect
            // events for the same binding therefore update state without resuming twice.
            mKernelServiceConnection =
                kernelServiceConnection(applicationContext) { isConnected ->
                    mKernelConnectionStatus.invoke(isConnected)
                    if (isConnected) {
                        registerScreenStateBroadcastReceiver(applicationContext)
                    }
                    if (continuation.isActive) {
                        continuation.resume(isConnected)
                    }
                }

            // From API 34, BIND_ALLOW_ACTIVITY_STARTS is added so the bound kernel app may start
            // activities while this app is visible. Older versions use BIND_AUTO_CREATE alone.
            val bindFlags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    Context.BIND_AUTO_CREATE or Context.BIND_ALLOW_ACTIVITY_STARTS
                } else
                    Context.BIND_AUTO_CREATE

            val bindResult =
                applicationContext.bindService(
                    intent,
                    mKernelServiceConnection,
                    bindFlags
                )
            // The bound flag follows bindService's return at once, so it can read true before
            // onServiceConnected has supplied the Messenger.
            mIsKernelServiceBound = bindResult
            if (!mIsKernelServiceBound) continuation.resume(false)
            // On cancellation the connection is unbound and the bound flag reset. unbindService
            // throws IllegalArgumentException if the connection was never registered, which is only
            // logged.
            continuation.invokeOnCancellation {
                try {
                    applicationContext.unbindService(mKernelServiceConnection)
                } catch (e: IllegalArgumentException) {
                    ConnectorLog.w(TAG, "bindServiceAndWait :: ${e.message}")
                }
                mKernelConnectionStatus.invoke(false)
            }
        }
    }

    //Tells whether the bindservice is successful or not
    override fun isServiceBound(): Boolean {
        // Reports the flag, not the Messenger. True can mean bindService succeeded but the service
        // has not yet connected.
        return mIsKernelServiceBound
    }

    override suspend fun unbindKernelService(context: Context) {
        // Unbinds only when both flags are set. Because the status lambda sets them together on
        // connect, this is effectively a check on the bound state.
        if (mIsKernelAppInstalled && mIsKernelServiceBound) {
            try {
                context.unbindService(mKernelServiceConnection)
                mKernelConnectionStatus.invoke(false)
                val applicationContext = context.applicationContext
                unregisterScreenStateBroadcastReceiver(applicationContext)
                ConnectorLog.w(TAG, "unbindKernelService ::  Connection unbound and state reset")
            } catch (e: Exception) {
                // Even if unbinding fails, the bound flag is cleared so the next call binds again.
                mKernelConnectionStatus.invoke(false)
            }
        }
    }

    private fun registerScreenStateBroadcastReceiver(applicationContext: Context) {
        // On screen off with no transaction running, unbinds on a new IO coroutine without waiting
        // for it. Screen-on events are only logged.
        val screenStateBroadcastReceiver =
            ScreenStateBroadcastReceiver { isScreenOn ->
                ConnectorLog.w(
                    TAG,
                    "ScreenStateBroadcastReceiver :: isScreenOn: $isScreenOn"
                )
                if (!isScreenOn && !hasOngoingTransaction) {
                    CoroutineScope(Dispatchers.IO).launch {
                        unbindKernelService(applicationContext)
                    }
                }
            }

        // Only the first caller's receiver is registered. A later call builds a receiver, loses
        // the compareAndSet and drops it without registering.
        if (mScreenStateBroadcastReceiver.compareAndSet(null, screenStateBroadcastReceiver)) {
            ConnectorLog.i(
                TAG,
                "registerScreenStateBroadcastReceiver :: registering..."
            )
            applicationContext.registerReceiver(
                screenStateBroadcastReceiver,
                IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_ON)
                    addAction(Intent.ACTION_SCREEN_OFF)
                }
            )
        }
    }

    private fun unregisterScreenStateBroadcastReceiver(applicationContext: Context) {
        // The slot is emptied before unregistering, so concurrent callers cannot both unregister
        // the same receiver.
        val prevBroadcastReceiver = mScreenStateBroadcastReceiver.getAndSet(null)
        if (prevBroadcastReceiver != null) {
            ConnectorLog.i(TAG, "unregisterScreenStateBroadcastReceiver:: unregistering...")
            try {
                applicationContext.unregisterReceiver(prevBroadcastReceiver)
            } catch (e: IllegalArgumentException) {
                //This exception occurs if the receiver was already unregistered or never registered.
                ConnectorLog.w(
                    TAG,
                    "Receiver already unregistered or never registered: ${e.message}"
                )
            }
        }
    }

    /**
     * Returns a map from each aid in the kernel's reply to the set of blocked reasons reported for
     * it.
     */
    override suspend fun getKiCEligibility(context: Context): Map<String, Set<Int>> {
        ConnectorLog.v(TAG, "getKiCEligibility :: ${Thread.currentThread().name}")
        return withContext(Dispatchers.IO) {
            return@withContext checkEligibilityAndWait(context)
        }
    }

    private suspend fun checkEligibilityAndWait(context: Context): Map<String, Set<Int>> {
        return suspendCancellableCoroutine { continuation ->
            ConnectorLog.v(
                TAG,
                "checkEligibilityAndWait :: ${Thread.currentThread().name}"
            )
            // Declared outside the try so the finally block can recycle it even when building or
            // sending fails.
            var message: Message? = null
            try {
                // A version-check reply fails the call with a KiCSdkException carrying the
                // resolved status code. An API reply is parsed as a startup response and grouped
                // by aid. For example, entries (A,1), (A,2), (B,1) become {A:{1,2}, B:{1}}.
                val messageHandler =
                    kernelMessageHandler(
                        { kicSdkVersionResponseMessage ->
                            continuation.resumeWithException(
                                KiCSdkException(
                                    resolveStatusOrTo(
                                        kicSdkVersionResponseMessage,
                                        ConnectorStatus.ConnectorParseError.code
                                    ).toString()
                                )
                            )
                        }
                    ) { eligibilityResponseBundle ->
                        val eligibility =
                            KernelMessageParser.parseStartUpSdkResponseMessageBundle(
                                eligibilityResponseBundle
                            ).eligibilityWithBlockedReason.groupBy { it.aid }
                                .mapValues { entry ->
                                    entry.value.map { it.blockedReason }.toSet()
                                }
                        continuation.resume(eligibility)
                    }

                val messenger = Messenger(messageHandler)
                message = Message.obtain(messageHandler, MESSAGE.ELIGIBILITY_CHECK.code)

                // The same AboutMerchant shape is sent with every request: process id, host
                // package, "Start", null, the install timestamp and the connector version string.
                val aboutMerchant =
                    AboutMerchant(
                        Process.myPid(),
                        context.getPackageName(),
                        "Start",
                        null,
                        timestamp,
                        "25.06.10"
                    )
                val bundle = Bundle()
                // The payload class's loader is set on the bundle so the Parcelable class can be
                // resolved when the bundle is read.
                bundle.classLoader = AboutMerchant::class.java.classLoader
                bundle.putParcelable(
                    "PARCELABLE_MERCHANT_KERNEL_ELIGIBILITY",
                    aboutMerchant
                )
                bundle.putString(
                    "STRING_CONNECTOR_SDK_VERSION",
                    "25.06.10"
                )
                message.data = bundle
                // replyTo hands the kernel the Messenger whose handler resumes this continuation.
                message.replyTo = messenger
                mKernelMessenger.send(message)
            } catch (e: Exception) {
                ConnectorLog.v(
                    TAG,
                    "checkEligibilityAndWait Exception :: $e"
                )
                // The original exception is only logged. The caller receives a KiCSdkException
                // holding the send-error code as a string.
                throw KiCSdkException(ConnectorStatus.ConnectorSendError.code.toString())
            } finally {
                message?.recycle()
            }
        }
    }

    override suspend fun init(
        context: Context,
        merchantConfig: MerchantConfig
    ): InitializeResponseMessage {
        ConnectorLog.v(TAG, "init :: ${Thread.currentThread().name}")
        return withContext(Dispatchers.IO) {
            // The install timestamp is refreshed first, so this request's AboutMerchant carries it
            // rather than 0L.
            setAppFirstInstallTimestamp(context)
            val initializeMessage =
                InitializeMessage(
                    merchantConfig.merchantName!!,
                    merchantConfig.merchantBuyingConfig,
                    AboutMerchant(
                        Process.myPid(),
                        context.getPackageName(),
                        "Start",
                        null,
                        timestamp,
                        "25.06.10"
                    )
                )
            return@withContext initializeAndWait(initializeMessage)
        }
    }

    private fun setAppFirstInstallTimestamp(context: Context) {
        val packageName = context.getPackageName()
        val info =
            context.getPackageManager()
                .getPackageInfo(packageName, 0)
        // firstInstallTime is in milliseconds since the epoch.
        timestamp = info.firstInstallTime
    }

    private suspend fun initializeAndWait(initializeMessage: InitializeMessage): InitializeResponseMessage {
        return suspendCancellableCoroutine { continuation ->
            var message: Message? = null
            try {
                ConnectorLog.v(
                    TAG,
                    "initializeAndWait :: ${Thread.currentThread().name}"
                )
                // A version-check reply produces an InitializeResponseMessage with the resolved
                // status as a string in its second field and nulls elsewhere, rather than an
                // exception.
                val messageHandler =
                    kernelMessageHandler(
                        { kicSdkVersionResponseMessage ->
                            continuation.resume(
                                InitializeResponseMessage(
                                    null,
                                    resolveStatusOrTo(
                                        kicSdkVersionResponseMessage,
                                        ConnectorStatus.ConnectorParseError.code
                                    ).toString(),
                                    null
                                )
                            )
                        }
                    ) { initializeResponseBundle ->
                        continuation.resume(
                            KernelMessageParser.parseInitializeResponseMessage(initializeResponseBundle)
                        )
                    }

                val messenger = Messenger(messageHandler)
                message =
                    Message.obtain(messageHandler, MESSAGE.INITIALIZE_SDK.code)
                val bundle = Bundle()
                bundle.classLoader = InitializeMessage::class.java.classLoader
                bundle.putParcelable(
                    "PARCELABLE_MERCHANT_KERNEL_INITIALIZATION",
                    initializeMessage
                )
                bundle.putString(
                    "STRING_CONNECTOR_SDK_VERSION",
                    "25.06.10"
                )
                message.data = bundle
                message.replyTo = messenger
                mKernelMessenger.send(message)
            } catch (e: Exception) {
                ConnectorLog.v(
                    TAG,
                    "initializeAndWait Exception :: $e"
                )
                // Unlike the eligibility check, any failure while building or sending becomes a
                // result carrying the send-error code instead of an exception.
                continuation.resume(
                    InitializeResponseMessage(
                        null,
                        ConnectorStatus.ConnectorSendError.code.toString(),
                        null
                    )
                )
            } finally {
                message?.recycle()
            }
        }
    }

    override suspend fun enrollDevice(
        context: Context,
        enrollmentConfig: EnrollmentConfig
    ): EnrolledResponseMessage {
        // The timestamp is not refreshed here, so it comes from an earlier init or startup call,
        // or is 0L.
        return withContext(Dispatchers.IO) {
            val idCreateEnrollCmrToken = enrollmentConfig.idCreateEnrollCmrToken
            val enrollmentMessage =
                EnrolledMessage(
                    idCreateEnrollCmrToken,
                    AboutMerchant(
                        Process.myPid(),
                        context.getPackageName(),
                        "Start",
                        null,
                        timestamp,
                        "25.06.10"
                    )
                )
            return@withContext authenticateDeviceAndWait(enrollmentMessage)
        }
    }

    private suspend fun authenticateDeviceAndWait(enrolledMessage: EnrolledMessage): EnrolledResponseMessage {
        return suspendCancellableCoroutine { continuation ->
            var message: Message? = null
            try {
                ConnectorLog.v(
                    TAG,
                    "authenticateDeviceAndWait :: ${Thread.currentThread().name}"
                )
                // A version-check reply yields an EnrolledResponseMessage whose only non-null
                // field is the resolved status in the eighth position.
                val messageHandler =
                    kernelMessageHandler(
                        { kicSdkVersionResponseMessage ->
                            continuation.resume(
                                EnrolledResponseMessage(
                                    null,
                                    null,
                                    null, null, null,
                                    null,
                                    null,
                                    resolveStatusOrTo(
                                        kicSdkVersionResponseMessage,
                                        ConnectorStatus.ConnectorParseError.code
                                    ), null, null, null, null
                                )
                            )
                        }
                    ) { enrolledResponseBundle ->
                        continuation.resume(
                            KernelMessageParser.parseEnrolledResponseMessage(enrolledResponseBundle)
                        )
                    }

                // enrollDeviceStartTime is set outside this object, and the difference is only
                // logged.
                val difference =
                    getTimeDiffInMillis(
                        enrollDeviceStartTime,
                        Calendar.getInstance().timeInMillis
                    )
                Log.v("Latency Connector", "Enroll Device Connector time $difference")

                val messenger = Messenger(messageHandler)
                message = Message.obtain(messageHandler, MESSAGE.ENROLL_DEVICE.code)
                val bundle = Bundle()
                bundle.classLoader = EnrolledMessage::class.java.classLoader
                // This request carries only the enrollment Parcelable, with no connector version
                // string.
                bundle.putParcelable("PARCELABLE_MERCHANT_KERNEL_ENROLL", enrolledMessage)
                message.data = bundle
                message.replyTo = messenger
                mKernelMessenger.send(message)
            } catch (e: RemoteException) {
                ConnectorLog.e(
                    TAG,
                    "authenticateDeviceAndWait :: Exception :: Reason Code : $${ConnectorStatus.ConnectorSendError} Message : Failed to send Authenticate SDK message}"
                )
                continuation.resume(
                    EnrolledResponseMessage(
                        null,
                        null,
                        null, null, null,
                        null,
                        null,
                        ConnectorStatus.ConnectorSendError.code, null, null, null, null
                    )
                )
                e.printStackTrace()
            } finally {
                message?.recycle()
            }
        }
    }

    override fun registerActivityForNFC(activity: Activity) {
        // Registration turns on NFC reader mode for the activity.
        enableForegroundDispatch(activity)
    }

    override fun unregisterActivityForNFC(activity: Activity) {
        try {
            val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)
            if (nfcAdapter != null) {
                // Turns reader mode off. A device without NFC, and any exception, is only logged.
                nfcAdapter.disableReaderMode(activity)
            } else {
                ConnectorLog.e(TAG, "Device does not support NFC")
            }
        } catch (e: Exception) {
            ConnectorLog.e(TAG, "unregisterActivityForNFC ::" + e.message)
        }
    }

    /**
     * Sends only when the bound flag is true. Otherwise nothing is sent and nothing is reported.
     * The kernel's reply is only logged on a new IO coroutine, so the caller gets no result.
     */
    override fun setButtonProperties(propertiesList: List<ButtonProperties>) {
        if (mIsKernelServiceBound) {
            val messageHandler = kernelMessageHandler({kicSdkVersionResponseMessage ->
                ConnectorLog.v(TAG, "setButtonProperties :: Version check failed: ${resolveStatusOrTo(kicSdkVersionResponseMessage , ConnectorStatus.ConnectorParseError.code)}")
            }){ _ ->
                CoroutineScope(Dispatchers.IO).launch {
                    ConnectorLog.v(
                        TAG,
                        "setButtonProperties :: Response received on ::  ${Thread.currentThread().name}"
                    )
                }
            }
            val messenger = Messenger(messageHandler)
            // The button list goes in the tenth field, and every other field is null.
            val transactionMessage = TransactionMessage(
                null, null, null, null, null, null, null, null, null, propertiesList,
                null, null
            )
            // The message has no target handler. Only replyTo is set for the kernel's answer.
            val message = Message.obtain(null, MESSAGE.SET_BUTTON_PROPERTIES.code)

            val bundle = Bundle()
            bundle.classLoader = TransactionMessage::class.java.classLoader
            bundle.putParcelable(
                "PARCELABLE_MERCHANT_KERNEL_TRANSACTION",
                transactionMessage
            )

            bundle.putString(
                "STRING_CONNECTOR_SDK_VERSION",
                "25.06.10"
            )
            message.data = bundle
            message.replyTo = messenger
            mKernelMessenger.send(message)
        }
    }

    /**
     * Despite the name, this enables reader mode for NFC-A and NFC-B with the NDEF check skipped.
     * Tags found while the activity is in the foreground go to the callback, which only logs them.
     */
    private fun enableForegroundDispatch(activity: Activity) {
        try {
            val flags = NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK

            val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)
            if (nfcAdapter != null) {
                nfcAdapter.enableReaderMode(activity, { tag ->
                    ConnectorLog.v(TAG, "Ignoring NFC tag")
                }, flags, null)
            } else {
                ConnectorLog.e(TAG, "Device does not support NFC")
            }
        } catch (e: IntentFilter.MalformedMimeTypeException) {
            ConnectorLog.e(TAG, "Error occurred ::" + e.message)
        }
    }

    override suspend fun startTransaction(
        activity: Activity,
        transaction: Transaction
    ): Flow<TransactionResponseMessage> {
        // The flow is cold, so no request is sent until it is collected, and each collection sends
        // a new transaction.
        return channelFlow {
            ConnectorLog.v(TAG, "StartTransaction :: ${Thread.currentThread().name}")
            transactionStartTime = Calendar.getInstance().timeInMillis
            // Resets the older-path pending-intent step so the first reply of this transaction is
            // checked for the NFC activity intent.
            mIsKernelNFCActivityStartInitiated = false
            // A new-transaction request carries the id, currency code, amount, the stored
            // vacDeviceId and AboutMerchant, with other fields null.
            val transactionMessage =
                TransactionMessage(
                    Constants.TRANSACTION_ACTION_NEW,
                    transaction.transactionId,
                    null,
                    null,
                    null,
                    transaction.currencyCode,
                    transaction.amount,
                    null, null, null,
                    Preferences.getInstance(activity)
                        .getString(activity, "vacDeviceId"),
                    AboutMerchant(
                        Process.myPid(),
                        activity.getPackageName(),
                        "Start",
                        null,
                        timestamp,
                        "25.06.10"
                    )
                )
            ConnectorLog.v(
                TAG,
                transactionMessage.toString()
            )
            // Registered on the activity for the length of the transaction, and removed when a
            // final response arrives or the flow ends.
            val configCallback = object : ComponentCallbacks {
                override fun onConfigurationChanged(newConfig: Configuration) {
                    // Called when the device configuration changes
                    ConnectorLog.v(TAG, "Configuration changed: $newConfig")
                }

                override fun onLowMemory() {
                    // Called when system is running low on memory
                    ConnectorLog.v(TAG, "Low memory warning")
                }
            }
            // Unregistered either when a final response arrives or in the finally block below.
            activity.registerComponentCallbacks(configCallback)
            // A version-check reply is only logged and the flow stays open. Other replies go
            // through handleTransactionResponseMessage, and only non-null results are emitted. A
            // pending-intent step or a parse failure emits nothing.
            val messageHandler =
                kernelMessageHandler({ kicSdkVersionResponseMessage ->
                    ConnectorLog.v(
                        TAG,
                        "startTransaction :: Version check failed: ${
                            resolveStatusOrTo(
                                kicSdkVersionResponseMessage,
                                ConnectorStatus.ConnectorParseError.code
                            )
                        }"
                    )
                }) { transactionResponseMessageBundle ->
                    handleTransactionResponseMessage(
                        transactionResponseMessageBundle,
                        activity,
                        configCallback
                    )?.let {
                        ConnectorLog.v(
                            TAG,
                            "startTransaction :: Transaction Response Parsed on ::  ${Thread.currentThread().name} $it"
                        )
                        // trySend does not suspend, which suits the main-thread handler. Its
                        // result is ignored, so a reply arriving after the channel closed is
                        // dropped.
                        trySend(it).isSuccess
                    }
                }
            val messenger = Messenger(messageHandler)
            val message =
                Message.obtain(messageHandler, MESSAGE.PROCESS_TRANSACTION.code)
            val bundle = Bundle()
            bundle.classLoader = TransactionMessage::class.java.classLoader
            bundle.putParcelable(
                "PARCELABLE_MERCHANT_KERNEL_TRANSACTION",
                transactionMessage
            )

            bundle.putString(
                "STRING_CONNECTOR_SDK_VERSION",
                "25.06.10"
            )
            message.data = bundle
            message.replyTo = messenger
            // Set before sending so a screen-off event during the send does not unbind the
            // service.
            hasOngoingTransaction = true
            // The synthetic response uses ScreenTurnedOff as its status and the activity's package
            // name, with "transaction.action" in two fields.
            onServiceDisconnectedForOngoingTransaction = {
                ConnectorLog.v(TAG, "onServiceDisconnectedForOngoingTransaction")

                val transactionResponseMessage = TransactionResponseMessage(
                    null,
                    null,
                    null,
                    "transaction.action",
                    ConnectorStatus.ScreenTurnedOff.code,
                    null,
                    activity.packageName,
                    "transaction.action",
                    null)

                trySend(transactionResponseMessage).isSuccess
            }
            try {
                // If the send throws, the finally block still unregisters the callbacks and clears
                // the transaction flag, and the exception ends the flow.
                mKernelMessenger.send(message)
                // Registers with the activity context. This does nothing if the connect callback
                // already registered a receiver.
                registerScreenStateBroadcastReceiver(activity)

                // Suspends until the collector cancels or the channel is closed. A final response
                // does not close the flow by itself.
                awaitClose {
                    onServiceDisconnectedForOngoingTransaction = null //clean up reference
                    ConnectorLog.d(TAG, "Transaction flow closed")
                }
            } finally {
                activity.unregisterComponentCallbacks(configCallback)
                hasOngoingTransaction = false
            }
        }
    }

    /**
     * Sends a continue action with the custom info. It does not set the ongoing-transaction flag
     * or the disconnect callback. It passes no component callbacks, so a final reply only clears
     * the transaction flag.
     */
    override suspend fun sendMerchantCustomInfo(context: Context, merchantCustomInfo: String): Flow<TransactionResponseMessage> {

        return channelFlow {
            ConnectorLog.v(TAG, "sendMerchantCustomInfo :: ${Thread.currentThread().name}")
            transactionStartTime = Calendar.getInstance().timeInMillis
            val messageHandler =
                kernelMessageHandler(
                    { kicSdkVersionResponseMessage ->
                        ConnectorLog.v(
                            TAG,
                            "sendMerchantCustomInfo :: Version check failed: ${
                                resolveStatusOrTo(
                                    kicSdkVersionResponseMessage,
                                    ConnectorStatus.ConnectorParseError.code
                                )
                            }"
                        )
                    }) { transactionResponseMessageBundle ->
                    handleTransactionResponseMessage(
                        transactionResponseMessageBundle,
                        context,
                        null
                    )?.let {
                        ConnectorLog.v(
                            TAG,
                            "sendMerchantCustomInfo :: Transaction Response Parsed on ::  ${Thread.currentThread().name} $it"
                        )
                        trySend(it).isSuccess
                    }
                }
            val messenger = Messenger(messageHandler)
            val message =
                Message.obtain(messageHandler, MESSAGE.PROMPT_ACTION_NEEDED.code)
            val bundle = Bundle()
            bundle.classLoader = TransactionMessage::class.java.classLoader
            val transactionMessage =
                TransactionMessage(
                    Constants.TRANSACTION_ACTION_CONTINUE,
                    null,
                    merchantCustomInfo,
                    null,
                    null,
                    null,
                    null,
                    null, null, null,
                    null,
                    AboutMerchant(
                        Process.myPid(),
                        context.getPackageName(),
                        "Start",
                        null,
                        timestamp,
                        "25.06.10"
                    )
                )
            bundle.putParcelable(
                "PARCELABLE_MERCHANT_KERNEL_TRANSACTION",
                transactionMessage
            )

            ConnectorLog.v(
                TAG,
                "sendMerchantCustomInfo :: $transactionMessage"
            )

            bundle.putString(
                "STRING_CONNECTOR_SDK_VERSION",
                "25.06.10"
            )
            message.data = bundle
            message.replyTo = messenger
            // This send is not wrapped in try, so a failure ends the flow with that exception.
            mKernelMessenger.send(message)
            awaitClose {
                ConnectorLog.d(TAG, "Transaction flow closed")
            }
        }
    }

    override suspend fun cancelTransaction(context: Context): TransactionResponseMessage {
        return withContext(Dispatchers.IO) {
            ConnectorLog.v(TAG, "cancelTransaction :: ${Thread.currentThread().name}")
            transactionStartTime = Calendar.getInstance().timeInMillis
            // The cancel request carries only the action and AboutMerchant, with no transaction
            // id.
            val transactionMessage =
                TransactionMessage(
                    Constants.TRANSACTION_ACTION_CANCEL,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null, null,null, null,
                    AboutMerchant(
                        Process.myPid(),
                        context.getPackageName(),
                        "Start",
                        null,
                        timestamp,
                        "25.06.10"
                    )
                )
            sendCancelMessageAndWait(transactionMessage)
        }
    }

    private suspend fun sendCancelMessageAndWait(transactionMessage: TransactionMessage): TransactionResponseMessage {
        return suspendCancellableCoroutine { continuation ->
            var message: Message? = null
            try {
                ConnectorLog.v(TAG, "sendCancelMessageAndWait :: ${Thread.currentThread().name}")
                // A version-check reply produces an OnFailure response with the resolved status. A
                // normal reply is parsed as a transaction response.
                val messageHandler =
                    kernelMessageHandler(
                        { kicSdkVersionResponseMessage ->
                            continuation.resume(
                                TransactionResponseMessage(
                                    null,
                                    null,
                                    null,
                                    TransactionActionStatus.OnFailure.toString(),
                                    resolveStatusOrTo(
                                        kicSdkVersionResponseMessage,
                                        ConnectorStatus.ConnectorParseError.code
                                    ),
                                    null,
                                    null,
                                    null, null
                                )
                            )
                        }
                    ) { cancelResponseBundle ->
                        continuation.resume(
                            KernelMessageParser.parseTransactionResponseMessage(cancelResponseBundle)
                        )
                    }
                val messenger = Messenger(messageHandler)
                message =
                    Message.obtain(messageHandler, MESSAGE.CANCEL_TRANSACTION.code)
                val bundle = Bundle()
                bundle.classLoader = TransactionMessage::class.java.classLoader
                bundle.putParcelable(
                    "PARCELABLE_MERCHANT_KERNEL_TRANSACTION",
                    transactionMessage
                )

                bundle.putString(
                    "STRING_CONNECTOR_SDK_VERSION",
                    "25.06.10"
                )
                message.data = bundle
                message.replyTo = messenger
                mKernelMessenger.send(message)
            } catch (e: RemoteException) {
                // The code depends on the flags. For example, with the kernel installed and
                // settings enabled but the send failing, the code is BindingError.
                val failureReasonCode = getFailureReasonCode()
                ConnectorLog.e(
                    TAG,
                    "sendCancelMessageAndWait :: Exception :: Reason Code : $failureReasonCode Message : Failed to send Transaction message}"
                )
                continuation.resume(
                    TransactionResponseMessage(
                        null,
                        null,
                        null,
                        TransactionActionStatus.OnFailure.toString(),
                        failureReasonCode,
                        null,
                        null,
                        null, null
                    )
                )
                e.printStackTrace()
            }
        }
    }

    override suspend fun startUpSdk(context: Context) {
        // Startup runs at most once per process. A migration check that returns early, or a failed
        // bind, leaves the flag unset, so startup can be tried again later.
        if (mIsStartUpSdkCalled) {
            ConnectorLog.w(
                TAG,
                "Startup already called in this Session"
            )
            return
        }

        // The migration check comes from ConnectorUtil, not from the private
        // isDeviceMigrationNeeded below.
        if (ConnectorUtil.isDeviceMigrationNeeded(context)) {
            ConnectorLog.w(
                TAG,
                "startUpSdk ::  Device Migration Needed"
            )
            return
        }

        mIsStartUpSdkCalled = true

        // When already bound, sends at once. Otherwise binds first and logs how long binding took.
        // Either way this returns right after sending, without waiting for the kernel's reply.
        if (mIsKernelServiceBound) {
            handleStartUpSdkMessage(context)
        } else {
            bindingTime = Calendar.getInstance().timeInMillis
            val bindingStatus = doBindService(context)
            val difference =
                getTimeDiffInMillis(bindingTime, Calendar.getInstance().timeInMillis)
            android.util.Log.v("Latency Connector", "Service binding time: $difference")
            if (bindingStatus) {
                handleStartUpSdkMessage(context)
            } else {
                // A failed bind clears the flag so a later call can try startup again.
                mIsStartUpSdkCalled = false
            }
        }
    }

    /**
     * Plain subtraction. For example, 1000 and 1250 give 250. A finalTime earlier than initialTime
     * gives a negative value.
     */
    private fun getTimeDiffInMillis(initialTime: Long, finalTime: Long): Long {
        return finalTime - initialTime
    }

    private fun printCurrentTime(message: String) {
        // Locale.US keeps the digits and separators the same on any device locale.
        val dateFormat: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        android.util.Log.v("Latency Connector", "$message:: ${dateFormat.format(Date())}")
    }

    private fun handleStartUpSdkMessage(context: Context) {
        startupSDKStartingTime = Calendar.getInstance().timeInMillis
        ConnectorLog.v(
            TAG,
            "handleStartUpSdkMessage :: ${Thread.currentThread().name}"
        )
        // Nothing is returned to the caller. A version-check reply is only logged, and the startup
        // reply is parsed on an IO coroutine only to log its response codes and the elapsed time
        // since startupSDKStartingTime.
        val messageHandler = kernelMessageHandler({ kicSdkVersionResponseMessage ->
            ConnectorLog.v(
                TAG,
                "startUpSdk Failed with status: ${
                    resolveStatusOrTo(
                        kicSdkVersionResponseMessage,
                        ConnectorStatus.ConnectorParseError.code
                    )
                }"
            )
        }) { startUpSdkResponseMessageBundle ->
            CoroutineScope(Dispatchers.IO).launch {
                val startUpSdkResponseMessage =
                    KernelMessageParser.parseStartUpSdkResponseMessageBundle(
                        startUpSdkResponseMessageBundle
                    )
                // Becomes null when the reply has no eligible applications, in which case the log
                // shows "null".
                val responseCodes =
                    startUpSdkResponseMessage.eligibleApplications?.map { it.responseCode }
                        ?.toSet()
                ConnectorLog.v(
                    TAG,
                    "startUpSdk :: Startup Response Parsed on Thread :: ${Thread.currentThread().name} - ${
                        responseCodes?.joinToString(
                            ":",
                            prefix = "[",
                            postfix = "]"
                        )
                    }}"
                )

                val endTimeStartupSdk = Calendar.getInstance().timeInMillis
                val difference = endTimeStartupSdk - startupSDKStartingTime
                android.util.Log.v(
                    "Latency Connector",
                    "Start up SDK Connector time $difference"
                )

            }
        }
        val messenger = Messenger(messageHandler)
        val message = Message.obtain(messageHandler, MESSAGE.START_UP_SDK.code)
        // Refreshed before the AboutMerchant below is built, so the startup request carries the
        // real install time.
        setAppFirstInstallTimestamp(context)
        val bundle = Bundle()
        bundle.classLoader = StartUpSdkMessage::class.java.classLoader
        bundle.putParcelable(
            "PARCELABLE_MERCHANT_KERNEL_START_UP_SDK",
            StartUpSdkMessage(
                AboutMerchant(
                    Process.myPid(), context.getPackageName(), "Start",
                    null, timestamp, "25.06.10"
                )
            )
        )

        bundle.putString(
            "STRING_CONNECTOR_SDK_VERSION",
            "25.06.10"
        )
        message.data = bundle
        message.replyTo = messenger
        mKernelMessenger.send(message)
    }

    /**
     * The first key rotation uses the stored token, or APP_IDENTIFIER_NAME when the token is
     * empty. A status other than KeyRotationNeeded is returned as is, with null mapped to
     * KeyRotationFailure. KeyRotationNeeded with a kickID unenrolls the old id, stores the kickID,
     * rotates again and reports KeyRotationSuccessAfterMigration only on KeyRotationSuccess.
     */
    override suspend fun migrateDeviceToKernelServiceApp(context: Context): Int {
        val keyRotationResponseMessage = withContext(Dispatchers.IO) {
            val idCreateEnrolCmrToken =
                Preferences.getInstance(context).getString(context, Preferences.KEY_ID_CREATE_ENROL_CMR_TOKEN)
            val id =
                if (idCreateEnrolCmrToken.length == 0) Constants.APP_IDENTIFIER_NAME else idCreateEnrolCmrToken
            performKR(
                KeyRotationMessage(
                    id,
                    AboutMerchant(
                        Process.myPid(),
                        context.getPackageName(), "Start",
                        null,
                        timestamp,
                        "25.06.10"
                    )
                )
            )
        }
        ConnectorLog.v(TAG, keyRotationResponseMessage.toString())
        // Stays KeyRotationFailure when rotation is needed but the reply carries no kickID.
        var statusResponse = ThinClientPrepareStatus.KeyRotationFailure.code
        if (keyRotationResponseMessage.instanceOf(KeyRotationResponseMessage::class)) {
            if (keyRotationResponseMessage.statusCode != ThinClientPrepareStatus.KeyRotationNeeded.code) {
                statusResponse =
                    keyRotationResponseMessage.statusCode
                        ?: ThinClientPrepareStatus.KeyRotationFailure.code
            } else {
                withContext(Dispatchers.IO) {
                    if (keyRotationResponseMessage.kickID != null) {
                        val kernelDeviceId =
                            keyRotationResponseMessage.kickID ?: Constants.NotAvailable
                        ConnectorLog.v(
                            TAG,
                            kernelDeviceId
                        )
                        val vacDeviceId =
                            Preferences.getInstance(context)
                                .getString(context, "vacDeviceId")
                        ConnectorLog.v(
                            TAG,
                            "unenroll for $vacDeviceId"
                        )
                        // The unenroll result is not checked. The old id is sent before it is
                        // overwritten, and the new id is stored whatever the kernel answers.
                        unenrollDevice(context, vacDeviceId)
                        Preferences.getInstance(context)
                            .setString(context, "vacDeviceId", kernelDeviceId)
                        ConnectorLog.v(
                            TAG,
                            "Kernel Identifier $kernelDeviceId"
                        )
                        // The second rotation always uses APP_IDENTIFIER_NAME rather than the
                        // stored token.
                        val keyRotation =
                            performKR(
                                KeyRotationMessage(
                                    Constants.APP_IDENTIFIER_NAME,
                                    AboutMerchant(
                                        Process.myPid(),
                                        context.packageName, "Start",
                                        null,
                                        timestamp,
                                        "25.06.10"
                                    )
                                )
                            )
                        statusResponse = if (keyRotation.statusCode == ThinClientPrepareStatus.KeyRotationSuccess.code) {
                            ThinClientPrepareStatus.KeyRotationSuccessAfterMigration.code
                        } else {
                            ThinClientPrepareStatus.KeyRotationFailure.code
                        }
                    } else {
                        ConnectorLog.v(
                            TAG,
                            "kickID is null"
                        )
                    }
                }
            }
        }

        return statusResponse
    }

    override suspend fun cancelPayByLink(
        context: Context,
        transaction: Transaction
    ): TransactionResponseMessage {
        return withContext(Dispatchers.IO) {
            ConnectorLog.v(TAG, "cancelPayByLink :: ${Thread.currentThread().name}")
            transactionStartTime = Calendar.getInstance().timeInMillis
            // Unlike cancelTransaction, this cancel request carries the transaction id, currency
            // code and amount, and uses the CANCEL_PAY_BY_LINK code.
            val transactionMessage =
                TransactionMessage(
                    Constants.TRANSACTION_ACTION_CANCEL,
                    transaction.transactionId,
                    null,
                    null,
                    null,
                    transaction.currencyCode,
                    transaction.amount,
                    null, null, null,
                    null,
                    AboutMerchant(
                        Process.myPid(),
                        context.getPackageName(),
                        "Start",
                        null,
                        timestamp,
                        "25.06.10"
                    )
                )
            sendCancelPayByLinkMessageAndWait(transactionMessage)
        }
    }

    private suspend fun sendCancelPayByLinkMessageAndWait(
        transactionMessage: TransactionMessage
    ): TransactionResponseMessage {
        return suspendCancellableCoroutine { continuation ->
            var message: Message? = null
            try {
                ConnectorLog.v(
                    TAG,
                    "sendCancelPayByLinkMessageAndWait :: ${Thread.currentThread().name}"
                )
                // A version-check reply yields an OnFailure response with the resolved status. A
                // normal reply is parsed as a transaction response.
                val messageHandler =
                    kernelMessageHandler(
                        { kicSdkVersionResponseMessage ->
                            continuation.resume(
                                TransactionResponseMessage(
                                    null,
                                    null,
                                    null,
                                    TransactionActionStatus.OnFailure.toString(),
                                    resolveStatusOrTo(
                                        kicSdkVersionResponseMessage,
                                        ConnectorStatus.ConnectorParseError.code
                                    ), null, null, null, null
                                )
                            )
                        }
                    ) { cancelPayByLinkResponseBundle ->
                        continuation.resume(
                            KernelMessageParser.parseTransactionResponseMessage(cancelPayByLinkResponseBundle)
                        )
                    }
                val messenger = Messenger(messageHandler)
                message =
                    Message.obtain(messageHandler, MESSAGE.CANCEL_PAY_BY_LINK.code)
                val bundle = Bundle()
                bundle.classLoader = TransactionMessage::class.java.classLoader
                bundle.putParcelable(
                    "PARCELABLE_MERCHANT_KERNEL_TRANSACTION",
                    transactionMessage
                )
                bundle.putString(
                    "STRING_CONNECTOR_SDK_VERSION",
                    "25.06.10"
                )
                message.data = bundle
                message.replyTo = messenger
                mKernelMessenger.send(message)
            } catch (e: RemoteException) {
                ConnectorLog.e(
                    TAG,
                    "sendCancelPayByLinkMessageAndWait :: Exception :: Reason Code : ${ConnectorStatus.ConnectorSendError} Message : Failed to send Transaction message}"
                )
                // The failure code comes from the installed and settings flags, falling back to
                // BindingError.
                val failureReasonCode = getFailureReasonCode()
                continuation.resume(
                    TransactionResponseMessage(
                        null,
                        null,
                        null,
                        TransactionActionStatus.OnFailure.toString(),
                        failureReasonCode, null, null, null, null
                    )
                )
                e.printStackTrace()
            }
        }
    }

    override suspend fun getTransactionConfig(context: Context): TransactionConfigResponseMessage {
        return withContext(Dispatchers.IO) {
            ConnectorLog.v(TAG, "getTransactionConfig :: ${Thread.currentThread().name}")
            transactionStartTime = Calendar.getInstance().timeInMillis
            // The request carries only AboutMerchant.
            val transactionConfigMessage =
                TransactionConfigMessage(
                    AboutMerchant(
                        Process.myPid(),
                        context.getPackageName(),
                        "Start",
                        null,
                        timestamp,
                        "25.06.10"
                    )
                )
            sendTransactionConfigMessageAndWait(transactionConfigMessage)
        }
    }

    private suspend fun sendTransactionConfigMessageAndWait(
        transactionConfigMessage: TransactionConfigMessage
    ): TransactionConfigResponseMessage {
        return suspendCancellableCoroutine { continuation ->
            var message: Message? = null
            try {
                ConnectorLog.v(
                    TAG,
                    "sendTransactionConfigMessageAndWait :: ${Thread.currentThread().name}"
                )
                // A version-check reply puts the resolved status in the first field with the
                // others null.
                val messageHandler =
                    kernelMessageHandler(
                        { kicSdkVersionResponseMessage ->
                            continuation.resume(
                                TransactionConfigResponseMessage(
                                    resolveStatusOrTo(
                                        kicSdkVersionResponseMessage,
                                        ConnectorStatus.ConnectorParseError.code
                                    ), null, null
                                )
                            )
                        }
                    ) { transactionConfigResponseBundle ->
                        continuation.resume(
                            KernelMessageParser.parseTransactionConfigResponseMessage(
                                transactionConfigResponseBundle
                            )
                        )
                    }
                val messenger = Messenger(messageHandler)
                message =
                    Message.obtain(messageHandler, MESSAGE.TRANSACTION_CONFIG.code)
                val bundle = Bundle()
                bundle.classLoader = TransactionConfigMessage::class.java.classLoader
                bundle.putParcelable(
                    "PARCELABLE_MERCHANT_KERNEL_TRANSACTION_CONFIG",
                    transactionConfigMessage
                )
                bundle.putString(
                    "STRING_CONNECTOR_SDK_VERSION",
                    "25.06.10"
                )
                message.data = bundle
                message.replyTo = messenger
                mKernelMessenger.send(message)
            } catch (e: RemoteException) {
                // A send failure resumes with a config response holding the flag-derived failure
                // code.
                val failureReasonCode = getFailureReasonCode()
                ConnectorLog.e(
                    TAG,
                    "sendTransactionConfigMessageAndWait :: Exception :: Reason Code : $failureReasonCode Message : Failed to send TransactionConfig message}"
                )
                continuation.resume(
                    TransactionConfigResponseMessage(
                        failureReasonCode, null, null
                    )
                )
                e.printStackTrace()
            }
        }
    }

    private suspend fun rotateKeys(keyRotationMessage: KeyRotationMessage): Int {
        return suspendCancellableCoroutine { continuation ->
            var status = 0
            // guards against resuming the continuation a second time
            var resumed = false
            var message: Message? = null
            try {
                ConnectorLog.v(TAG, "rotateKeys :: ${Thread.currentThread().name}")
                ConnectorLog.v(TAG, keyRotationMessage.toString())
                ConnectorLog.v(TAG, keyRotationMessage.toString())
                val messageHandler =
                    kernelMessageHandler(
                        { kicSdkVersionResponseMessage ->
                            if (!resumed) {
                                resumed = true
                                continuation.resume(
                                    resolveStatusOrTo(
                                        kicSdkVersionResponseMessage,
                                        ConnectorStatus.ConnectorParseError.code
                                    )
                                )
                            }
                        }
                    ) { keyRotationResponseBundle ->
                        if (!resumed) {
                            // A missing status code in the reply becomes KeyRotationFailure.
                            status = KernelMessageParser.parseKeyRotationResponseMessage(
                                keyRotationResponseBundle
                            ).statusCode ?: ThinClientPrepareStatus.KeyRotationFailure.code
                            resumed = true
                            continuation.resume(status)
                        }
                    }
                val messenger = Messenger(messageHandler)
                message = Message.obtain(messageHandler, MESSAGE.KEY_ROTATION.code)
                val bundle = Bundle()
                bundle.classLoader = KeyRotationMessage::class.java.classLoader
                bundle.putParcelable(
                    "PARCELABLE_MERCHANT_KERNEL_KEY_ROTATION",
                    keyRotationMessage
                )
                bundle.putString(
                    "STRING_CONNECTOR_SDK_VERSION",
                    "25.06.10"
                )
                message.data = bundle
                message.replyTo = messenger
                mKernelMessenger.send(message)
            } catch (e: RemoteException) {
                e.printStackTrace()
            } finally {
                message?.recycle()
            }
        }
    }

    /**
     * Uses the KEY_ROTATION_MIGRATION code. A version-check reply fails the call with
     * KiCSdkException. There is no try here, so a failing send propagates straight to
     * migrateDeviceToKernelServiceApp.
     */
    private suspend fun performKR(keyRotationMessage: KeyRotationMessage): KeyRotationResponseMessage {
        return suspendCancellableCoroutine { continuation ->
            val messageHandler =
                kernelMessageHandler(
                    { kicSdkVersionResponseMessage ->
                        continuation.resumeWithException(
                            KiCSdkException(
                                resolveStatusOrTo(
                                    kicSdkVersionResponseMessage,
                                    ConnectorStatus.ConnectorParseError.code
                                ).toString()
                            )
                        )
                    }
                ) { keyRotationResponseBundle ->
                    continuation.resume(
                        KernelMessageParser.parseKeyRotationResponseMessage(keyRotationResponseBundle)
                    )
                }
            val messenger = Messenger(messageHandler)
            val message = Message.obtain(messageHandler, MESSAGE.KEY_ROTATION_MIGRATION.code)
            val bundle = Bundle()
            bundle.classLoader = KeyRotationMessage::class.java.classLoader
            bundle.putParcelable(
                "PARCELABLE_MERCHANT_KERNEL_KEY_ROTATION",
                keyRotationMessage
            )
            bundle.putString(
                "STRING_CONNECTOR_SDK_VERSION",
                "25.06.10"
            )
            message.data = bundle
            message.replyTo = messenger
            mKernelMessenger.send(message)
        }
    }

    override suspend fun getKiCSdkVersion(context: Context): KiCSdkVersionResponseMessage {
        return withContext(Dispatchers.IO) {
            ConnectorLog.v(TAG, "getKiCSdkVersion :: ${Thread.currentThread().name}")
            val kiCSdkVersionRequestMessage =
                KiCSdkVersionRequestMessage(
                    AboutMerchant(
                        Process.myPid(),
                        context.getPackageName(),
                        "Start",
                        null,
                        timestamp,
                        "25.06.10"
                    )
                )
            sendKiCSdkVersionRequestAndWait(kiCSdkVersionRequestMessage)
        }
    }

    private suspend fun sendKiCSdkVersionRequestAndWait(
        kiCSDKVersionRequestMessage: KiCSdkVersionRequestMessage
    ): KiCSdkVersionResponseMessage {
        return suspendCancellableCoroutine { continuation ->
            var message: Message? = null
            try {
                ConnectorLog.v(
                    TAG,
                    "sendKiCSDKVersionRequestAndWait :: ${Thread.currentThread().name}"
                )
                // Both branches yield a version response. A reply with the version code arrives
                // already parsed, and any other reply is parsed here.
                val messageHandler =
                    kernelMessageHandler(
                        { kicSdkVersionResponseMessage ->
                            continuation.resume(kicSdkVersionResponseMessage)
                        }
                    ) { kiCSdkVersionResponseBundle ->
                        continuation.resume(
                            KernelMessageParser.parseKiCSdkVersionResponseMessage(kiCSdkVersionResponseBundle)
                        )
                    }
                val messenger = Messenger(messageHandler)
                message =
                    Message.obtain(messageHandler, MESSAGE.KIC_SDK_VERSION.code)
                val bundle = Bundle()
                bundle.classLoader = KiCSdkVersionRequestMessage::class.java.classLoader
                bundle.putParcelable(
                    "PARCELABLE_MERCHANT_KERNEL_KIC_SDK_VERSION",
                    kiCSDKVersionRequestMessage
                )
                bundle.putString(
                    "STRING_CONNECTOR_SDK_VERSION",
                    "25.06.10"
                )
                message.data = bundle
                message.replyTo = messenger
                mKernelMessenger.send(message)
            } catch (e: RemoteException) {
                val failureReasonCode = getFailureReasonCode()
                ConnectorLog.e(
                    TAG,
                    "sendKiCSdkVersionRequestAndWait :: Exception :: Reason Code : $failureReasonCode Message : Failed to send TransactionConfig message}"
                )
                // A send failure yields a version response with the flag-derived failure code and
                // an empty second field.
                continuation.resume(
                    KiCSdkVersionResponseMessage(
                        failureReasonCode, "", null
                    )
                )
                e.printStackTrace()
            }
        }
    }

    override suspend fun unenrollDevice(
        context: Context,
        vacDeviceId: String
    ): UnenrollDeviceResponseMessage {
        return withContext(Dispatchers.IO) {
            ConnectorLog.v(TAG, "unenrollDevice :: ${Thread.currentThread().name}")
            return@withContext unenrollDeviceAndWait(context, vacDeviceId)
        }
    }


    private suspend fun unenrollDeviceAndWait(
        context: Context,
        vacDeviceId: String
    ): UnenrollDeviceResponseMessage {
        return suspendCancellableCoroutine { continuation ->
            var message: Message? = null
            try {
                ConnectorLog.v(TAG, "unenrollDeviceAndWait :: ${Thread.currentThread().name}")
                // A plain main-looper handler is used here, so every reply, whatever its what
                // code, is parsed as an unenroll response.
                val messageHandler =
                    object : Handler(Looper.getMainLooper()) {
                        override fun handleMessage(msg: Message) {
                            continuation.resume(
                                KernelMessageParser.parseUnenrollDeviceResponseMessage(msg.data)
                            )
                        }
                    }

                // Carries the host package name and the given vacDeviceId, with no connector
                // version string in the bundle.
                val cleanupMessage =
                    UnenrollDeviceMessage(context.getPackageName(), vacDeviceId)
                val messenger = Messenger(messageHandler)
                message =
                    Message.obtain(
                        messageHandler,
                        MESSAGE.CLEAN_MERCHANT_APP_DATA.code
                    )
                val bundle = Bundle()
                bundle.classLoader = UnenrollDeviceMessage::class.java.classLoader
                bundle.putParcelable(
                    "PARCELABLE_MERCHANT_KERNEL_CLEANUP",
                    cleanupMessage
                )
                message.data = bundle
                message.replyTo = messenger
                mKernelMessenger.send(message)
            } catch (e: RemoteException) {
                ConnectorLog.e(
                    TAG,
                    "unenrollDeviceAndWait :: Exception :: Reason Code : $${ConnectorStatus.ConnectorSendError} Message : Failed to send UnenrollDevice Request"
                )
                continuation.resume(
                    UnenrollDeviceResponseMessage(
                        ConnectorStatus.ConnectorSendError.code,
                        null
                    )
                )
                e.printStackTrace()
            } finally {
                message?.recycle()
            }
        }
    }

    private fun isDeviceMigrationNeeded(context: Context): Boolean {
        val storedVacDeviceId =
            Preferences.getInstance(context)
                .getString(context, "vacDeviceId")
        // True when the stored vacDeviceId has at least one character.
        return storedVacDeviceId.length > 0
    }

    /**
     * Returns a parsed response to emit, or null when nothing should be emitted. Null covers a
     * pending-intent step, a reply with no intent before that step, and any exception. The
     * kernel's reported version picks the path.
     */
    private fun handleTransactionResponseMessage(
        kernelMsgBundle: Bundle,
        context: Context,
        configCallback: ComponentCallbacks?
    ): TransactionResponseMessage? {
        // The version is read from a copy with this class loader, so the original bundle keeps its
        // own loader for the parser.
        val versionKeyBundle = kernelMsgBundle.deepCopy()
        versionKeyBundle.classLoader = TransactionResponseMessage::class.java.classLoader
        // A reply without the version key is treated as "25.06.01", which takes the older path.
        val kicSdkVersion =
            versionKeyBundle.getString(
                "STRING_KERNEL_SDK_VERSION",
                "25.06.01"
            )
        // Plain string comparison. "25.06.01" is below "25.06.10" because '0' sorts before '1' at
        // the seventh character. This ordering holds only while both strings share the same
        // fixed-width dotted layout.
        if (kicSdkVersion >= "25.06.10") {
            try {
                val transactionResponseMessage =
                    KernelMessageParser.parseTransactionResponseMessage(
                        kernelMsgBundle
                    )

                // Any action other than OnProgress counts as final. It drops the activity
                // callbacks and clears the transaction flag so the screen-off receiver may unbind
                // again.
                if (transactionResponseMessage.action != TransactionActionStatus.OnProgress.toString()) {
                    configCallback?.let { context.unregisterComponentCallbacks(it) }
                    hasOngoingTransaction = false
                }

                ConnectorLog.v(
                    TAG,
                    "Transaction Response Parsed on ::  ${Thread.currentThread().name} $transactionResponseMessage"
                )
                return transactionResponseMessage
            } catch (ex: Exception) {
                ConnectorLog.e(
                    TAG,
                    "Exception while handling transactionResponseMessage :: ${ex.message}"
                )
            }
        } else {
            try {
                // On the older path the first reply is expected to carry a PendingIntent that
                // starts the kernel's NFC activity. Only after that intent has been sent are later
                // replies parsed as transaction responses. startTransaction resets the flag for
                // each new transaction.
                if (mIsKernelNFCActivityStartInitiated) {
                    val transactionResponseMessage =
                        KernelMessageParser.parseTransactionResponseMessage(
                            kernelMsgBundle
                        )
                    // The older path compares against the literal "Progress" instead of the
                    // OnProgress status string.
                    if (transactionResponseMessage.action != "Progress") {
                        configCallback?.let { context.unregisterComponentCallbacks(it) }
                        hasOngoingTransaction = false
                    }
                    return transactionResponseMessage
                } else {
                    val pendingIntent: PendingIntent? =
                        KernelMessageParser.parsePendingIntentForActivityStartRequestMessage(
                            kernelMsgBundle
                        )
                    pendingIntent?.let {
                        // From API 34, the intent is sent with background activity starts allowed.
                        // Earlier versions send it without options.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            val options = ActivityOptions.makeBasic()
                            options.pendingIntentBackgroundActivityStartMode =
                                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED

                            it.send(options.toBundle())
                        } else {
                            it.send()
                        }
                        // Set only when an intent was present and sent. A reply with no intent
                        // leaves the flag false, so the next reply is again checked for an intent.
                        mIsKernelNFCActivityStartInitiated = true
                    }
                }
            } catch (ex: Exception) {
                ConnectorLog.e(
                    TAG,
                    "Exception while handling transactionResponseMessage :: ${ex.message}"
                )
            }
        }
        return null
    }

    /**
     * Checks run in order. A missing kernel app wins over disabled settings, and BindingError is
     * returned only when both flags are true. Because a ready connection sets both flags, a
     * failure after any successful connection reports BindingError.
     */
    private fun getFailureReasonCode(): Int {
        return if (!mIsKernelAppInstalled) {
            ConnectorStatus.KernelAppNotInstalled.code
        } else if (!mIsDevicePlayProtectAndVerifyAppEnabled) {
            ConnectorStatus.PlayProtectOrVerifyAppDisabled.code
        } else {
            ConnectorStatus.BindingError.code
        }
    }
}
