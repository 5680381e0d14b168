/*
 * Connects a host app to a separate kernel app through a bound Android service and Messenger IPC,
 * offering suspend and Flow calls for eligibility, initialization, enrollment, transactions, key
 * rotation, foreground mode and unenrollment. A binding is set up through bindServiceAndWait, and
 * mKernelMessenger must be assigned before any request, since every send goes through it. Most
 * requests build a main-looper Handler, wrap it in a Messenger set as the Message's replyTo, and
 * pack a Parcelable plus the connector version into the Bundle. They then suspend in
 * suspendCancellableCoroutine until a handler object or a send failure resumes the continuation.
 * Shared flags for binding, install state and Play Protect feed getFailureReasonCode, and a
 * screen-off receiver can drop the binding when no transaction is running and foreground mode is
 * off.
 */
package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.app.ActivityOptions
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.util.Log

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
import com.pelvinex.kic.sdk.common.ipc.PrepareRequestMessage
import com.pelvinex.kic.sdk.common.ipc.PrepareResponseMessage
import com.pelvinex.kic.sdk.common.ipc.SetForegroundServiceMessage
import com.pelvinex.kic.sdk.common.ipc.SetForegroundServiceResponseMessage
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
import com.pelvinex.kic.sdk.common.status.TransactionType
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

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Tag string; it equals the literal tag passed to ConnectorLog throughout the object below, so
 * filtering logs by it catches this object's output.
 */
internal const val SDK_CONNECTOR = "SDK_CONNECTOR"

/**
 * A single process-wide instance, so the binding state, the kernel messenger, the install and Play
 * Protect flags and the transaction flag are shared by every caller and every concurrent request;
 * they are plain vars with no locking, and only the screen receiver slot is atomic.
 */
object KiCThinClientImpl : IKiCThinClient {
    /**
     * Holds the one registered screen receiver or null. Registration uses compareAndSet(null, ...)
     * and unregistration uses getAndSet(null), so two racing registrations install one receiver
     * and two racing unregistrations call unregisterReceiver once.
     */
    private val mScreenStateBroadcastReceiver =
        AtomicReference<ScreenStateBroadcastReceiver?>(null)
    /**
     * The screen receiver skips unbinding while this reads true, and
     * handleTransactionResponseMessage sets it false once a response arrives whose action isn't a
     * progress update.
     */
    internal var hasOngoingTransaction = false
    internal var onServiceDisconnectedForOngoingTransaction: (() -> Unit)? = null
    /**
     * First install time of the host package in epoch milliseconds, stored by
     * setAppFirstInstallTimestamp and sent inside AboutMerchant; it stays 0 until that method has
     * run once.
     */
    internal var timestamp: Long = 0
    /**
     * Connector version sent to the kernel under STRING_CONNECTOR_SDK_VERSION and as the last
     * AboutMerchant field; the kernel's own version is read back separately in
     * handleTransactionResponseMessage.
     */
    private const val SDK_VERSION = "25.06.20"

    /**
     * Messenger for the kernel service; every request in this object is sent through it. Reading
     * it before assignment throws UninitializedPropertyAccessException, which
     * checkEligibilityAndWait and initializeAndWait catch as Exception, while the
     * RemoteException-only catches elsewhere let it through to the caller.
     */
    internal lateinit var mKernelMessenger: Messenger
    /**
     * Connection passed to bindService and later to unbindService; bindServiceAndWait replaces it
     * with a new KernelServiceConnection only while not bound, otherwise the existing one is
     * reused.
     */
    internal lateinit var mKernelServiceConnection: ServiceConnection

    /**
     * Replaced with a fresh, uncompleted CompletableDeferred at the start of every
     * bindServiceAndWait, before the connection for that attempt is created.
     */
    internal var messengerInitialized: CompletableDeferred<Unit>? = null
    /**
     * Set from bindService's return value and cleared through mKernelConnectionStatus on unbind or
     * cancellation; checkEligibility, startUpSdk and setButtonProperties branch on it.
     */
    internal var mIsKernelServiceBound = false
    internal var mIsDevicePlayProtectAndVerifyAppEnabled = false
    internal var mIsKernelAppInstalled = false

    /**
     * Sets the bound, installed and Play Protect flags to one value together. Because it is called
     * with false on every unbind, getFailureReasonCode afterwards returns KernelAppNotInstalled
     * until isKernelAppInstalled sets the installed flag again, even while the kernel app is still
     * present.
     */
    internal val mKernelConnectionStatus: (Boolean) -> Unit = {
        mIsKernelServiceBound = it
        mIsKernelAppInstalled = it
        mIsDevicePlayProtectAndVerifyAppEnabled = it
    }

    // Kernel SDK version from which transaction responses are parsed directly
    private val SDK_SUNSET_VERSION = "25.06.10"
    // Version assumed when the kernel does not report one
    private val UNKNOWN_SDK_VERSION = "25.06.01"
    /**
     * Guard for startUpSdk: set before binding so a second call returns early, and cleared again
     * when the bind fails.
     */
    internal var mIsStartUpSdkCalled = false
    /**
     * Epoch-millisecond start marks used only for latency logs: startupSDKStartingTime and
     * bindingTime are set in this object, and enrollDeviceStartTime is read by
     * authenticateDeviceAndWait as the caller left it.
     */
    var startupSDKStartingTime = 0L

    var bindingTime = 0L
    var enrollDeviceStartTime = 0L
    var transactionStartTime = 0L
    /**
     * Used only for kernels older than SDK_SUNSET_VERSION: while false,
     * handleTransactionResponseMessage treats an incoming bundle as a request to launch the kernel
     * NFC activity; after that pending intent is sent it reads true and later bundles are parsed
     * as responses.
     */
    internal var mIsKernelNFCActivityStartInitiated = false

    /**
     * Decides install and device protection state and mirrors both into the shared flags.
     * Installed: Verify Apps on and no harmful apps gives AboutDevice(true) with the protection
     * flag set, anything else gives AboutDevice(true, PlayProtectOrVerifyAppDisabled). Not
     * installed: Play Protect and Verify Apps both on gives AboutDevice(false) with the flag set,
     * otherwise AboutDevice(false, PlayProtectOrVerifyAppDisabled). For example, installed with
     * Verify Apps on but one harmful app reported returns the disabled code.
     */
    override suspend fun isKernelAppInstalled(context: Context): AboutDevice {
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "isKernelAppInstalled :: ${Thread.currentThread().name}"
        )
        Preferences.getInstance(context)
        var aboutDevice = AboutDevice(false)
        // The repository returns a Result; a failure is read as not installed rather than thrown.
        val isAppInstalled: Boolean =
            SupportDeviceRepository.isKernelAppInstalled(context, "com.pelvinex.kic.app.kernel")
                .getOrDefault(false)
        // Stored for getFailureReasonCode, which reports KernelAppNotInstalled while this is
        // false.
        mIsKernelAppInstalled = isAppInstalled
        if (isAppInstalled) {
            val isDeviceVerifyAppsEnabled = SupportDeviceRepository.isVerifyAppsEnabled(context)
            val isDeviceHasHarmfulApps = SupportDeviceRepository.isDeviceHasHarmfulApps(context)
            if (isDeviceVerifyAppsEnabled && !isDeviceHasHarmfulApps) {
                mIsDevicePlayProtectAndVerifyAppEnabled = true
                aboutDevice = aboutDevice.copy(true)
            } else {
                mIsDevicePlayProtectAndVerifyAppEnabled = false
                aboutDevice = aboutDevice.copy(
                    true,
                    ConnectorStatus.PlayProtectOrVerifyAppDisabled.code
                )
            }
            return aboutDevice
        }
        // Without the kernel the harmful-app scan is not consulted; Play Protect and Verify Apps
        // must both be on for the protection flag.
        val isDevicePlayProtected = SupportDeviceRepository.isPlayProtectedEnabled(context)
        val isDeviceVerifyAppsEnabled = SupportDeviceRepository.isVerifyAppsEnabled(context)
        if (isDevicePlayProtected && isDeviceVerifyAppsEnabled) {
            aboutDevice = aboutDevice.copy(false)
            mIsDevicePlayProtectAndVerifyAppEnabled = true
            return aboutDevice
        }
        mIsDevicePlayProtectAndVerifyAppEnabled = false
        aboutDevice = aboutDevice.copy(
            false,
            ConnectorStatus.PlayProtectOrVerifyAppDisabled.code
        )
        return aboutDevice
    }

    /**
     * Same package name that isKernelAppInstalled probes.
     */
    override fun getKernelAppPackageName(): String {
        return "com.pelvinex.kic.app.kernel"
    }

    /**
     * Builds the reply handler used by most requests. It runs on the main looper, so both
     * callbacks execute on the main thread whatever dispatcher the request was sent from;
     * KernelMessageHandler decides which callback a reply reaches.
     */
    internal fun kernelMessageHandler(
        onVersionCheckResponseReceived: (KiCSdkVersionResponseMessage?) -> Unit,
        onApiResponseReceived: (Bundle) -> Unit
    ): Handler {
        return KernelMessageHandler(
            onVersionCheckResponseReceived,
            onApiResponseReceived,
            Looper.getMainLooper()
        )
    }

    /**
     * Switches to Dispatchers.IO before binding and returns bindKernelService's result unchanged.
     */
    override suspend fun doBindService(context: Context): Boolean {
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "doBindService :: ${Thread.currentThread().name}"
        )
        printCurrentTime("doBindService start")
        return withContext(Dispatchers.IO) {
            bindKernelService(context)
        }
    }

    /**
     * Suspends until the BindServiceStatusHandler wrapped in the connection resumes it, or returns
     * false at once when bindService refuses. Cancelling the waiting coroutine unbinds and resets
     * all three shared flags.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun bindServiceAndWait(
        applicationContext: Context,
        intent: Intent
    ): Boolean =
        suspendCancellableCoroutine { cont ->
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "bindServiceAndWait :: ${Thread.currentThread().name}"
            )
            messengerInitialized = CompletableDeferred()
            // When already bound, kernelServiceConnection calls the status handler with true right
            // away and hands back the existing connection, which is then passed to bindService
            // again below.
            mKernelServiceConnection =
                kernelServiceConnection(applicationContext, BindServiceStatusHandler(cont, applicationContext))
            val allowedFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // On Android 14 and above the bound service is also allowed to start activities
                Context.BIND_AUTO_CREATE or Context.BIND_ALLOW_ACTIVITY_STARTS
            } else {
                Context.BIND_AUTO_CREATE
            }
            // This holds only the result of bindService. The connection callback reports the real
            // connection state later; a refused bind gets no callback, so the wait ends here.
            mIsKernelServiceBound =
                applicationContext.bindService(intent, mKernelServiceConnection, allowedFlags)
            if (!mIsKernelServiceBound) cont.resume(false)
            // Runs if the waiting coroutine is cancelled. unbindService throws
            // IllegalArgumentException for a connection it doesn't know; that is swallowed, and
            // the flags are reset on both paths.
            cont.invokeOnCancellation {
                ConnectorLog.i(
                    "SDK_CONNECTOR",
                    "bindServiceAndWait cancelled cleanup coroutine context"
                )
                try {
                    applicationContext.unbindService(mKernelServiceConnection)
                    mKernelConnectionStatus(false)
                } catch (e: Exception) {
                    mKernelConnectionStatus(false)
                }
            }
        }

    /**
     * Returns the shared flag only, with no call to the kernel.
     */
    override fun isServiceBound(): Boolean {
        return mIsKernelServiceBound
    }

    /**
     * Unbinds kernel service connection
     */
    override suspend fun unbindKernelService(context: Context) {
        val preferences: Preferences = Preferences.getInstance(context)
        val foregroundServiceEnabled = preferences.getString(
            context,
            "FOREGROUND_SERVICE_ENABLED"
        )
        // Foreground mode counts as on only when the stored string is exactly "true"; a missing
        // value or any other text means off.
        val isInForegroundMode: Boolean =
            foregroundServiceEnabled == "true"
        // In foreground mode the binding is kept; with the kernel not installed or nothing bound
        // there is nothing to unbind.
        if (mIsKernelAppInstalled && mIsKernelServiceBound && !isInForegroundMode) {
            try {
                // Unbind first, then reset the flags, then drop the screen receiver so a later
                // screen-off event can't start a second unbind.
                context.unbindService(mKernelServiceConnection)
                mKernelConnectionStatus(false)
                unregisterScreenStateBroadcastReceiver(context.applicationContext)
                ConnectorLog.w(
                    "SDK_CONNECTOR",
                    "unbindKernelService :: " +
                            " Connection unbound and state reset"
                )
            } catch (e: Exception) {
                // On failure the flags are still reset, but the screen receiver stays registered.
                mKernelConnectionStatus(false)
            }
        }
    }

    /**
     * Registers a receiver for screen on/off events. When the screen turns off while no
     * transaction is ongoing and foreground mode is off, a background task is launched.
     */
    internal fun registerScreenStateBroadcastReceiver(applicationContext: Context) {
        // Built on every call but registered only when the slot is empty; a receiver built by a
        // later call is discarded by the compareAndSet below.
        val newReceiver = ScreenStateBroadcastReceiver { isScreenOn ->
            ConnectorLog.w(
                "SDK_CONNECTOR",
                "ScreenStateBroadcastReceiver :: isScreenOn: $isScreenOn"
            )
            // The foreground setting is read on each event, so a change to it applies without
            // registering again.
            val preferences: Preferences = Preferences.getInstance(applicationContext)
            val foregroundServiceEnabled = preferences.getString(
                applicationContext,
                "FOREGROUND_SERVICE_ENABLED"
            )
            val isInForegroundMode: Boolean =
                foregroundServiceEnabled == "true"
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "ScreenStateBroadcastReceiver :: " +
                        "isInForegroundMode: $isInForegroundMode"
            )
            // Only a screen-off event leads to unbinding, and only when no transaction runs and
            // foreground mode is off; screen-on events are just logged.
            if (!isScreenOn && !hasOngoingTransaction && !isInForegroundMode) {
                // A new scope on Dispatchers.IO for each event, tied to no lifecycle, so the
                // unbind work leaves the thread that delivered the broadcast.
                CoroutineScope(Dispatchers.IO).launch {
                    unbindKernelServiceOnScreenState(applicationContext)
                }
            }
        }
        if (mScreenStateBroadcastReceiver.compareAndSet(null, newReceiver)) {
            ConnectorLog.i(
                "SDK_CONNECTOR",
                "registerScreenStateBroadcastReceiver :: registering..."
            )
            // These two broadcasts reach only receivers registered at runtime, so a manifest
            // declaration could not replace this call.
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            }
            applicationContext.registerReceiver(newReceiver, filter)
        }
    }

    internal fun unregisterScreenStateBroadcastReceiver(applicationContext: Context) {
        // Clearing the slot before unregistering means two concurrent calls unregister once, and a
        // later register call can install a new receiver.
        val receiver = mScreenStateBroadcastReceiver.getAndSet(null)
        if (receiver != null) {
            ConnectorLog.i(
                "SDK_CONNECTOR",
                "unregisterScreenStateBroadcastReceiver:: unregistering..."
            )
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver the context
                // doesn't hold; it is logged and ignored.
                applicationContext.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                ConnectorLog.w(
                    "SDK_CONNECTOR",
                    "Receiver already unregistered or never registered: ${e.message}"
                )
            }
        }
    }

    /**
     * Runs on Dispatchers.IO; checkEligibility binds first when needed and throws KiCSdkException
     * on bind or send failure.
     */
    override suspend fun getKiCEligibility(context: Context): Map<String, Set<Int>> {
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "getKiCEligibility :: ${Thread.currentThread().name}"
        )
        return withContext(Dispatchers.IO) {
            checkEligibility(context)
        }
    }

    /**
     * Unlike most requests here, a send failure is thrown as KiCSdkException carrying
     * ConnectorSendError instead of being returned as a result; the catch takes any Exception,
     * including an unassigned messenger. The map comes from whichever eligibility handler resumes
     * the continuation.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun checkEligibilityAndWait(
        context: Context
    ): Map<String, Set<Int>> =
        suspendCancellableCoroutine { cont ->
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "checkEligibilityAndWait :: ${Thread.currentThread().name}"
            )
            // Declared outside the try so the finally block can recycle it; it stays null if
            // building the handler fails first.
            var msgEligibility: Message? = null
            try {
                val messageHandlerEligibility = kernelMessageHandler(
                    onVersionCheckResponseReceived =
                        EligibilityVersionCheckHandler(cont),
                    onApiResponseReceived = EligibilityBundleHandler(cont)
                )
                val kernelMsgHandlerEligibility = Messenger(messageHandlerEligibility)
                msgEligibility = Message.obtain(
                    messageHandlerEligibility,
                    MESSAGE.ELIGIBILITY_CHECK.code
                )
                // Refreshes timestamp before it is copied into AboutMerchant.
                setAppFirstInstallTimestamp(context)
                val aboutMerchant =
                    AboutMerchant(
                        Process.myPid(),
                        context.packageName,
                        "Start",
                        "",
                        timestamp,
                        SDK_VERSION
                    )
                val merchantKernelBundle =
                    Bundle().apply {
                        // The bundle's class loader is set to the one that loaded the parcelable
                        // type, so reading values back from this bundle can resolve that class.
                        classLoader = AboutMerchant::class.java.classLoader
                        putParcelable("PARCELABLE_MERCHANT_KERNEL_ELIGIBILITY", aboutMerchant)
                        putString("STRING_CONNECTOR_SDK_VERSION", SDK_VERSION)
                    }
                msgEligibility.data = merchantKernelBundle
                // The kernel answers through replyTo, so its reply lands on the handler built
                // above, whose callbacks resume this continuation.
                msgEligibility.replyTo = kernelMsgHandlerEligibility
                mKernelMessenger.send(msgEligibility)
            } catch (e: Exception) {
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "checkEligibilityAndWait Exception :: $e"
                )
                throw KiCSdkException(ConnectorStatus.ConnectorSendError.code.toString())
            } finally {
                // The message goes back to the pool on both success and failure; nothing reads it
                // after send.
                msgEligibility?.recycle()
            }
        }

    /**
     * Returns a new KernelServiceConnection while unbound. When the flag already reads bound it
     * reports success to the callback synchronously and returns the current connection, so a
     * caller waiting on that callback is resumed before bindService is even called.
     */
    private fun kernelServiceConnection(
        appContext: Context,
        onKernelConnectionReceived: (Boolean) -> Unit
    ): ServiceConnection {
        if (!mIsKernelServiceBound) {
            return KernelServiceConnection(onKernelConnectionReceived, appContext)
        } else {
            onKernelConnectionReceived(true)
            return mKernelServiceConnection
        }
    }

    /**
     * Runs initTask on Dispatchers.IO and returns its result.
     */
    override suspend fun init(context: Context, merchantConfig: MerchantConfig):
            InitializeResponseMessage {
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "init :: ${Thread.currentThread().name}"
        )
        return withContext(Dispatchers.IO) {
            initTask(context, merchantConfig)
        }
    }

    /**
     * Reads the host's own package, so getPackageInfo finds it; firstInstallTime is epoch
     * milliseconds and keeps the first install's time across app updates.
     */
    internal fun setAppFirstInstallTimestamp(applicationContext: Context) {
        val packageInfo =
            applicationContext.packageManager.getPackageInfo(
                applicationContext.packageName,
                0
            )
        timestamp = packageInfo.firstInstallTime
    }

    /**
     * Any exception while building or sending becomes a result, an empty list with
     * ConnectorSendError's code as a string, so callers of init never see a send failure as an
     * exception.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun initializeAndWait(initializeSDKMessage: InitializeMessage):
            InitializeResponseMessage =
        suspendCancellableCoroutine { cont ->
            var msg: Message? = null
            try {
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "initializeAndWait :: ${Thread.currentThread().name}"
                )
                val messageHandlerInit =
                    kernelMessageHandler(
                        onVersionCheckResponseReceived = InitializeVersionCheckHandler(cont),
                        onApiResponseReceived = InitHandler(cont)
                    )
                val kernelMsgHandlerInit = Messenger(messageHandlerInit)
                msg =
                    Message.obtain(
                        messageHandlerInit,
                        MESSAGE.INITIALIZE_SDK.code
                    )
                val merchantKernelBundle =
                    Bundle().apply {
                        classLoader = InitializeMessage::class.java.classLoader
                        putParcelable(
                            "PARCELABLE_MERCHANT_KERNEL_INITIALIZATION",
                            initializeSDKMessage
                        )
                        putString("STRING_CONNECTOR_SDK_VERSION", SDK_VERSION)
                    }
                msg.data = merchantKernelBundle
                msg.replyTo = kernelMsgHandlerInit
                mKernelMessenger.send(msg)
            } catch (e: Exception) {
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "initializeAndWait Exception :: $e"
                )
                cont.resume(
                    InitializeResponseMessage(
                        emptyList(),
                        ConnectorStatus.ConnectorSendError.code.toString()
                    )
                )
            } finally {
                msg?.recycle()
            }
        }

    override suspend fun enrollDevice(context: Context, enrollmentConfig: EnrollmentConfig):
            EnrolledResponseMessage =
            withContext(Dispatchers.IO) { enrollDeviceAndAuthenticate(enrollmentConfig, context) }

    /**
     * Only RemoteException is turned into a result here; other exceptions, such as an unassigned
     * messenger, leave the coroutine by throwing. Unlike most requests, the bundle carries no
     * connector version string.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun authenticateDeviceAndWait(
        authenticateMessage: EnrolledMessage
    ): EnrolledResponseMessage =
        suspendCancellableCoroutine { cont ->
            var msg: Message? = null
            try {
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "authenticateDeviceAndWait :: ${Thread.currentThread().name}"
                )
                val messageHandlerAuthenticate =
                    kernelMessageHandler(
                        onVersionCheckResponseReceived = AuthenticateDeviceVersionHandler(cont),
                        onApiResponseReceived = AuthenticateDeviceBundleHandler(cont)
                    )
                // Logs the time since enrollDeviceStartTime: a start of 1000 and a current time of
                // 1250 log 250; a start left at 0 logs the full epoch time.
                Log.v(
                        "Latency Connector",
                        "Enroll Device Connector time ${getTimeDiffInMillis(
                                enrollDeviceStartTime,
                                Calendar.getInstance().timeInMillis
                            )}"
                    )
                val kernelMsgHandlerAuthenticate = Messenger(messageHandlerAuthenticate)
                msg =
                    Message.obtain(
                        messageHandlerAuthenticate,
                        MESSAGE.ENROLL_DEVICE.code
                    )
                val merchantKernelBundle =
                    Bundle().apply {
                        classLoader = EnrolledMessage::class.java.classLoader
                        putParcelable(
                            "PARCELABLE_MERCHANT_KERNEL_ENROLL",
                            authenticateMessage
                        )
                    }
                msg.data = merchantKernelBundle
                msg.replyTo = kernelMsgHandlerAuthenticate
                mKernelMessenger.send(msg)
            } catch (e: RemoteException) {
                ConnectorLog.e(
                    "SDK_CONNECTOR",
                    "authenticateDeviceAndWait :: Exception :: Reason Code : \$" +
                            "${ConnectorStatus.ConnectorSendError} Message : Failed to send Authenticate SDK message}"
                )
                // Failure result: a blank string, three empty lists, three nulls and
                // ConnectorSendError's code as an Int in the last position.
                cont.resume(
                    EnrolledResponseMessage(
                        "",
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        null,
                        null,
                        null,
                        ConnectorStatus.ConnectorSendError.code
                    )
                )
                e.printStackTrace()
            } finally {
                msg?.recycle()
            }
        }

    /**
     * Enables NFC reader mode on the activity; discovered tags are ignored.
     *
     * @param activity the activity to enable NFC reader mode on
     */
    override fun registerActivityForNFC(activity: Activity) {
        enableNfcReaderMode(activity)
    }

    /**
     * Disables NFC reader mode on the activity.
     *
     * @param activity The activity from which you want to remove NFC
     */
    override fun unregisterActivityForNFC(activity: Activity) {
        try {
            // getDefaultAdapter returns null on devices without NFC; that case is only logged, and
            // any exception from disabling reader mode is caught and logged too.
            val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)
            if (nfcAdapter != null) nfcAdapter.disableReaderMode(activity) else {
                ConnectorLog.e(
                    "SDK_CONNECTOR",
                    "Device does not support NFC"
                )
            }
        } catch (e: Exception) {
            ConnectorLog.e(
                "SDK_CONNECTOR",
                "unregisterActivityForNFC ::" + e.message
            )
        }
    }

    /**
     * Fire-and-forget: nothing suspends and nothing is returned, and when the flag reads unbound
     * the call does nothing at all. A reply bundle starts setButtonPropertiesTask on a new IO
     * scope; a version check reply is only logged.
     */
    override fun setButtonProperties(propertiesList: List<ButtonProperties>) {
        if (mIsKernelServiceBound) {
            val transactionMessageHandler =
                kernelMessageHandler(
                    onVersionCheckResponseReceived = {
                        val versionCheckErrorCode =
                            it.resolveStatusOrTo(ConnectorStatus.ConnectorParseError.code)
                        ConnectorLog.v(
                            "SDK_CONNECTOR",
                            "setButtonProperties :: Version check failed: $versionCheckErrorCode"
                        )
                    },
                    onApiResponseReceived = {
                        CoroutineScope(Dispatchers.IO).launch {
                            setButtonPropertiesTask()
                        }
                    }
                )
            val merchantMessenger = Messenger(transactionMessageHandler)
            // Only the properties list carries data; the other fields are blanks, PAYMENT and a
            // default AboutMerchant, and the message travels under the same bundle key as the
            // transaction requests.
            val transactionMessage =
                TransactionMessage(
                    "",
                    "",
                    "",
                    TransactionType.PAYMENT,
                    AboutMerchant(),
                    "",
                    "",
                    "",
                    "",
                    propertiesList
                )
            // No target handler is given; the message only travels to the kernel, and replies come
            // back through replyTo.
            val msg =
                Message.obtain(
                    null,
                    MESSAGE.SET_BUTTON_PROPERTIES.code
                )
            val merchantKernelBundle =
                Bundle().apply {
                    classLoader = TransactionMessage::class.java.classLoader
                    putParcelable(
                        "PARCELABLE_MERCHANT_KERNEL_TRANSACTION",
                        transactionMessage
                    )
                    putString("STRING_CONNECTOR_SDK_VERSION", SDK_VERSION)
                }
            msg.data = merchantKernelBundle
            msg.replyTo = merchantMessenger
            // A kernel that died while the flag still reads bound can't take the properties; the
            // setter does not throw for it.
            try {
                mKernelMessenger.send(msg)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reader mode for NFC-A and NFC-B with the NDEF check skipped; other tag technologies aren't
     * polled. The callback only logs, so tags found while this activity has reader mode on are
     * consumed here instead of being dispatched to other apps.
     */
    private fun enableNfcReaderMode(activity: Activity) {
        try {
            val flag =
                NfcAdapter.FLAG_READER_NFC_A or
                        NfcAdapter.FLAG_READER_NFC_B or
                        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK

            val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)
            if (nfcAdapter != null) {
                nfcAdapter.enableReaderMode(
                    activity,
                    NfcAdapter.ReaderCallback {
                        ConnectorLog.v(
                            "SDK_CONNECTOR",
                            "Ignoring NFC tag"
                        )
                    },
                    flag,
                    null
                )
            } else {
                ConnectorLog.e(
                    "SDK_CONNECTOR",
                    "Device does not support NFC"
                )
            }
        } catch (e: IntentFilter.MalformedMimeTypeException) {
            // Only MalformedMimeTypeException is caught here; any other exception from enabling
            // reader mode reaches the caller.
            ConnectorLog.e(
                "SDK_CONNECTOR",
                "Error occurred ::" + e.message
            )
        }
    }

    /**
     * channelFlow is cold: startTransactionBlock runs anew on each collection and emits responses
     * through this ProducerScope.
     */
    override suspend fun startTransaction(activity: Activity, transaction: Transaction):
            Flow<TransactionResponseMessage> =
        channelFlow {
            startTransactionBlock(activity, transaction, this)
        }

    /**
     * The block runs anew on each collection of the returned flow.
     */
    override suspend fun sendMerchantCustomInfo(
        context: Context,
        merchantCustomInfo: String
    ): Flow<TransactionResponseMessage> =
        channelFlow {
            sendMerchantCustomInfoBlock(context, merchantCustomInfo)
        }

    /**
     * Runs cancelTransactionTask on Dispatchers.IO and returns its response.
     */
    override suspend fun cancelTransaction(context: Context): TransactionResponseMessage =
        withContext(Dispatchers.IO) { cancelTransactionTask(context) }

    /**
     * Sends CANCEL_TRANSACTION with the transaction message and the connector version. A
     * RemoteException resumes with an OnFailure response whose code comes from
     * getFailureReasonCode, so the caller learns whether install, protection or binding is at
     * fault.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun sendCancelMessageAndWait(
        transactionMessage: TransactionMessage
    ): TransactionResponseMessage =
        suspendCancellableCoroutine { cont ->
            var msg: Message? = null
            try {
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "sendCancelMessageAndWait :: ${Thread.currentThread().name}"
                )
                val messageHandlerCancel =
                    kernelMessageHandler(
                        onVersionCheckResponseReceived = CancelMessageVersionCheckHandler(cont),
                        onApiResponseReceived = CancelMessageResponseHandler(cont)
                    )
                val kernelMsgHandlerCancel = Messenger(messageHandlerCancel)
                msg =
                    Message.obtain(
                        messageHandlerCancel,
                        MESSAGE.CANCEL_TRANSACTION.code
                    )
                val merchantKernelBundle =
                    Bundle().apply {
                        classLoader = TransactionMessage::class.java.classLoader
                        putParcelable(
                            "PARCELABLE_MERCHANT_KERNEL_TRANSACTION",
                            transactionMessage
                        )
                        putString("STRING_CONNECTOR_SDK_VERSION", SDK_VERSION)
                    }
                msg.data = merchantKernelBundle
                msg.replyTo = kernelMsgHandlerCancel
                mKernelMessenger.send(msg)
            } catch (e: RemoteException) {
                // For example, with the kernel marked installed and protected, a send failure here
                // reports BindingError.
                val errorCode = getFailureReasonCode()
                ConnectorLog.e(
                    "SDK_CONNECTOR",
                    "sendCancelMessageAndWait :: Exception :: Reason Code : " +
                            "$errorCode Message : Failed to send Transaction message}"
                )
                cont.resume(
                    TransactionResponseMessage(
                        "",
                        null,
                        "",
                        TransactionActionStatus.OnFailure.toString(),
                        errorCode
                    )
                )
                e.printStackTrace()
            }
        }

    override suspend fun startUpSdk(context: Context) {
        // Startup runs once per process. Later calls return early; a failed binding clears the flag
        // again, so a later call retries.
        if (mIsStartUpSdkCalled) {
            ConnectorLog.w("SDK_CONNECTOR", "Startup already called in this Session")
            return
        }
        // While migration is needed nothing is sent and the once-per-process flag stays false, so
        // a later call still runs the startup.
        val migrationNeeded: Boolean = ConnectorUtil.isDeviceMigrationNeeded(context)
        if (!migrationNeeded) {
            mIsStartUpSdkCalled = true
            // With a live binding the startup message goes out at once; otherwise the binding is
            // set up first and its latency logged.
            if (mIsKernelServiceBound) {
                handleStartUpSdkMessage(context)
            } else {
                bindingTime = Calendar.getInstance().timeInMillis
                val bindSuccess = doBindService(context)
                Log.v("Latency Connector", "Service binding time: ${getTimeDiffInMillis(
                        bindingTime,
                        Calendar.getInstance().timeInMillis
                    )}")
                if (bindSuccess) {
                    handleStartUpSdkMessage(context)
                } else {
                    mIsStartUpSdkCalled = false
                }
            }
        } else {
            ConnectorLog.w("SDK_CONNECTOR", "startUpSdk :: " + " Device Migration Needed")
        }
    }

    /**
     * Plain subtraction with no clamping: start 5000 and end 5120 give 120, and swapped arguments
     * give a negative value.
     */
    internal fun getTimeDiffInMillis(start: Long, end: Long): Long {
        return end - start
    }

    /**
     * A new SimpleDateFormat on each call, because that class keeps mutable state and one shared
     * instance can garble output across threads; Locale.US keeps the digits ASCII whatever the
     * device locale.
     */
    internal fun printCurrentTime(message : String) {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        Log.v(
            "Latency Connector",
            "${message}:: ${dateFormat.format(Date())}"
        )
    }
    /**
     * Sends START_UP_SDK without waiting: the reply is handled later by handleStartUpSdkResponse
     * on a new IO scope, and a version check reply is only logged. A RemoteException from send is
     * not caught here and reaches startUpSdk's caller.
     */
    private fun handleStartUpSdkMessage(
        context: Context
    ) {
        startupSDKStartingTime = Calendar.getInstance().timeInMillis
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "handleStartUpSdkMessage :: ${Thread.currentThread().name}"
        )
        val messageHandler =
            kernelMessageHandler(
                onVersionCheckResponseReceived = {
                    val versionCheckErrorCode =
                        it.resolveStatusOrTo(ConnectorStatus.ConnectorParseError.code)
                    ConnectorLog.v(
                        "SDK_CONNECTOR",
                        "startUpSdk Failed with status: $versionCheckErrorCode"
                    )
                },
                onApiResponseReceived = {
                    CoroutineScope(Dispatchers.IO).launch {
                        handleStartUpSdkResponse(it)
                    }
                }
            )
        val merchantMessenger = Messenger(messageHandler)
        val msg =
            Message.obtain(
                messageHandler,
                MESSAGE.START_UP_SDK.code
            )
        // Refreshes timestamp so AboutMerchant carries the install time.
        setAppFirstInstallTimestamp(context)
        val merchantKernelBundle =
            Bundle().apply {
                classLoader = StartUpSdkMessage::class.java.classLoader
                putParcelable(
                    "PARCELABLE_MERCHANT_KERNEL_START_UP_SDK",
                    StartUpSdkMessage(
                        AboutMerchant(
                            Process.myPid(),
                            context.packageName,
                            "Start",
                            "",
                            timestamp,
                            SDK_VERSION
                        )
                    )
                )
                putString("STRING_CONNECTOR_SDK_VERSION", SDK_VERSION)
            }
        msg.data = merchantKernelBundle
        msg.replyTo = merchantMessenger
        mKernelMessenger.send(msg)
    }

    /**
     * Asks the kernel for key rotation state, then a null response gives KeyRotationFailure,
     * KeyRotationNeeded runs the three-argument migration overload and returns its code, and any
     * other status is returned as it came, with a null status turned into KeyRotationFailure.
     */
    override suspend fun migrateDeviceToKernelServiceApp(context: Context): Int {
        val keyRotationResponseMessage: KeyRotationResponseMessage? =
            withContext(Dispatchers.IO) { fetchKeyRotationResponse(context) }
        ConnectorLog.v("SDK_CONNECTOR", keyRotationResponseMessage.toString())
        var statusCode = ThinClientPrepareStatus.KeyRotationFailure.code
        if (keyRotationResponseMessage == null) {
            return statusCode
        } else if (keyRotationResponseMessage.statusCode ==
            ThinClientPrepareStatus.KeyRotationNeeded.code
        ) {
            setAppFirstInstallTimestamp(context)
            withContext(Dispatchers.IO) {
                // Calls the three-argument overload, not this method; its result reaches the
                // caller through statusCode, since the value of the withContext block is
                // discarded.
                statusCode = migrateDeviceToKernelServiceApp(keyRotationResponseMessage, context, Ref.IntRef())
                statusCode
            }
            return statusCode
        } else {
            statusCode =
                keyRotationResponseMessage.statusCode
                    ?: ThinClientPrepareStatus.KeyRotationFailure.code
            return statusCode
        }
    }

    override suspend fun cancelPayByLink(
        context: Context,
        transaction: Transaction
    ): TransactionResponseMessage =
        withContext(Dispatchers.IO) { cancelPayByLinkTask(context, transaction) }

    /**
     * Same flow as sendCancelMessageAndWait, with CANCEL_PAY_BY_LINK and its own handlers; a
     * RemoteException resumes with an OnFailure response carrying getFailureReasonCode's code.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun sendCancelPayByLinkMessageAndWait(
        transactionMessage: TransactionMessage
    ): TransactionResponseMessage =
        suspendCancellableCoroutine { cont ->
            var msg: Message? = null
            try {
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "sendCancelPayByLinkMessageAndWait :: ${Thread.currentThread().name}"
                )
                val messageHandlerCancelPayByLink =
                    kernelMessageHandler(
                        onVersionCheckResponseReceived = CancelPayByLinkErrorHandler(cont),
                        onApiResponseReceived = CancelPayByLinkResponseHandler(cont)
                    )
                val kernelMsgHandlerCancelPayByLink = Messenger(messageHandlerCancelPayByLink)
                msg =
                    Message.obtain(
                        messageHandlerCancelPayByLink,
                        MESSAGE.CANCEL_PAY_BY_LINK.code
                    )
                val merchantKernelBundle =
                    Bundle().apply {
                        classLoader = TransactionMessage::class.java.classLoader
                        putParcelable(
                            "PARCELABLE_MERCHANT_KERNEL_TRANSACTION",
                            transactionMessage
                        )
                        putString("STRING_CONNECTOR_SDK_VERSION", SDK_VERSION)
                    }
                msg.data = merchantKernelBundle
                msg.replyTo = kernelMsgHandlerCancelPayByLink
                mKernelMessenger.send(msg)
            } catch (e: RemoteException) {
                ConnectorLog.e(
                    "SDK_CONNECTOR",
                    "sendCancelPayByLinkMessageAndWait :: Exception :: Reason Code : " +
                            "${ConnectorStatus.ConnectorSendError} Message : Failed to send Transaction message}"
                )
                val errorCode = getFailureReasonCode()
                cont.resume(
                    TransactionResponseMessage(
                        "",
                        null,
                        "",
                        TransactionActionStatus.OnFailure.toString(),
                        errorCode
                    )
                )
                e.printStackTrace()
            }
        }

    override suspend fun getTransactionConfig(context: Context): TransactionConfigResponseMessage =
        withContext(Dispatchers.IO) { getTransactionConfigTask(context) }

    /**
     * Sends TRANSACTION_CONFIG; on RemoteException the result holds only the code from
     * getFailureReasonCode.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun sendTransactionConfigMessageAndWait(
        transactionConfigMessage: TransactionConfigMessage
    ): TransactionConfigResponseMessage =
        suspendCancellableCoroutine { cont ->
            var msg: Message? = null
            try {
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "sendTransactionConfigMessageAndWait :: ${Thread.currentThread().name}"
                )
                val messageHandlerTransactionConfig =
                    kernelMessageHandler(
                        onVersionCheckResponseReceived = TransactionConfigVersionCheckHandler(cont),
                        onApiResponseReceived = TransactionConfigBundleHandler(cont)
                    )
                val kernelMsgHandlerTransactionConfig = Messenger(messageHandlerTransactionConfig)
                msg =
                    Message.obtain(
                        messageHandlerTransactionConfig,
                        MESSAGE.TRANSACTION_CONFIG.code
                    )
                val merchantKernelBundle =
                    Bundle().apply {
                        classLoader = TransactionConfigMessage::class.java.classLoader
                        putParcelable(
                            "PARCELABLE_MERCHANT_KERNEL_TRANSACTION_CONFIG",
                            transactionConfigMessage
                        )
                        putString("STRING_CONNECTOR_SDK_VERSION", SDK_VERSION)
                    }
                msg.data = merchantKernelBundle
                msg.replyTo = kernelMsgHandlerTransactionConfig
                mKernelMessenger.send(msg)
            } catch (e: RemoteException) {
                val errorCode = getFailureReasonCode()
                ConnectorLog.e(
                    "SDK_CONNECTOR",
                    "sendTransactionConfigMessageAndWait :: Exception :: Reason Code : " +
                            "$errorCode Message : Failed to send TransactionConfig message}"
                )
                cont.resume(TransactionConfigResponseMessage(errorCode))
                e.printStackTrace()
            }
        }

    /**
     * Returns a status code instead of a message. isResumed is one shared flag handed to both
     * handlers and read by the catch block, and keyRotationStatus goes to the response handler, so
     * every resume path sees the same state.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun rotateKeys(keyRotationMessage: KeyRotationMessage): Int =
        suspendCancellableCoroutine { cont ->
            val keyRotationStatus = Ref.IntRef()
            var isResumed = Ref.BooleanRef()
            var msg: Message? = null
            try {
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "rotateKeys :: ${Thread.currentThread().name}"
                )
                ConnectorLog.v("SDK_CONNECTOR", keyRotationMessage.toString())
                ConnectorLog.v("SDK_CONNECTOR", keyRotationMessage.toString())
                val merchantMessageHandlerKR =
                    kernelMessageHandler(
                        onVersionCheckResponseReceived = RotateKeysVersionCheckHandler(cont, isResumed),
                        onApiResponseReceived = RotateKeysResponseHandler(cont, isResumed, keyRotationStatus)
                    )
                val merchantMessengerKR = Messenger(merchantMessageHandlerKR)
                msg =
                    Message.obtain(
                        merchantMessageHandlerKR,
                        MESSAGE.KEY_ROTATION.code
                    )
                val merchantKernelBundle =
                    Bundle().apply {
                        classLoader = KeyRotationMessage::class.java.classLoader
                        putParcelable("PARCELABLE_MERCHANT_KERNEL_KEY_ROTATION", keyRotationMessage)
                        putString("STRING_CONNECTOR_SDK_VERSION", SDK_VERSION)
                    }
                msg.data = merchantKernelBundle
                msg.replyTo = merchantMessengerKR
                mKernelMessenger.send(msg)
            } catch (e: RemoteException) {
                // On a send failure no reply will come, so the rotation ends as a failure.
                e.printStackTrace()
                // Resumes only while the continuation is active and unmarked, and marks it first;
                // resuming a continuation that was already resumed throws IllegalStateException.
                if (cont.isActive && isResumed.element.not()) {
                    isResumed.element = true
                    cont.resume(ThinClientPrepareStatus.KeyRotationFailure.code)
                }
            } finally {
                msg?.recycle()
            }
        }

    /**
     * Sends KEY_ROTATION_MIGRATION under the same bundle key as rotateKeys. There is no catch
     * here, so a RemoteException from send leaves suspendCancellableCoroutine as an exception to
     * the caller.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun performKR(
        keyRotationMessage: KeyRotationMessage
    ): KeyRotationResponseMessage =
        suspendCancellableCoroutine { cont ->
            val merchantMessageHandlerKR =
                kernelMessageHandler(
                    onVersionCheckResponseReceived = PerformKrVersionCheckHandler(cont),
                    onApiResponseReceived = PerformKrResponseHandler(cont)
                )
            val merchantMessengerKR = Messenger(merchantMessageHandlerKR)
            val msg =
                Message.obtain(
                    merchantMessageHandlerKR,
                    MESSAGE.KEY_ROTATION_MIGRATION.code
                )
            val merchantKernelBundle =
                Bundle().apply {
                    classLoader = KeyRotationMessage::class.java.classLoader
                    putParcelable("PARCELABLE_MERCHANT_KERNEL_KEY_ROTATION", keyRotationMessage)
                    putString("STRING_CONNECTOR_SDK_VERSION", SDK_VERSION)
                }
            msg.data = merchantKernelBundle
            msg.replyTo = merchantMessengerKR
            mKernelMessenger.send(msg)
        }

    /**
     * Runs getKiCSdkVersionTask on Dispatchers.IO and returns its result.
     */
    override suspend fun getKiCSdkVersion(context: Context): KiCSdkVersionResponseMessage =
        withContext(Dispatchers.IO) { getKiCSdkVersionTask(context) }

    /**
     * On RemoteException the result holds getFailureReasonCode's code and an empty version string.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun sendKiCSdkVersionRequestAndWait(
        kiCSDKVersionRequestMessage: KiCSdkVersionRequestMessage
    ): KiCSdkVersionResponseMessage =
        suspendCancellableCoroutine { cont ->
            var msg: Message? = null
            try {
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "sendKiCSDKVersionRequestAndWait :: ${Thread.currentThread().name}"
                )
                val messageHandlerKiCSdkVersion =
                    kernelMessageHandler(
                        onVersionCheckResponseReceived = VersionResponseMessageHandler(cont),
                        onApiResponseReceived = VersionResponseBundleHandler(cont)
                    )
                val kernelMsgHandlerKiCSdkVersion = Messenger(messageHandlerKiCSdkVersion)
                msg =
                    Message.obtain(
                        messageHandlerKiCSdkVersion,
                        MESSAGE.KIC_SDK_VERSION.code
                    )
                val merchantKernelBundle =
                    Bundle().apply {
                        classLoader = KiCSdkVersionRequestMessage::class.java.classLoader
                        putParcelable(
                            "PARCELABLE_MERCHANT_KERNEL_KIC_SDK_VERSION",
                            kiCSDKVersionRequestMessage
                        )
                        putString("STRING_CONNECTOR_SDK_VERSION", SDK_VERSION)
                    }
                msg.data = merchantKernelBundle
                msg.replyTo = kernelMsgHandlerKiCSdkVersion
                mKernelMessenger.send(msg)
            } catch (e: RemoteException) {
                val errorCode = getFailureReasonCode()
                ConnectorLog.e(
                    "SDK_CONNECTOR",
                    "sendKiCSdkVersionRequestAndWait :: Exception :: Reason Code : " +
                            "$errorCode Message : Failed to send TransactionConfig message}"
                )
                cont.resume(KiCSdkVersionResponseMessage(errorCode, ""))
                e.printStackTrace()
            }
        }

    /**
     * Runs UnenrollDeviceTask on Dispatchers.IO and returns its result.
     */
    override suspend fun unenrollDevice(context: Context, vacDeviceId: String):
            UnenrollDeviceResponseMessage =
        withContext(Dispatchers.IO) { UnenrollDeviceTask(context, vacDeviceId).run() }

    /**
     * Unlike the other requests it builds UnenrollDeviceMessageHandler on the main looper
     * directly, with no version check callback, and sends CLEAN_MERCHANT_APP_DATA with the host
     * package name and the given device id but no connector version. A RemoteException resumes
     * with ConnectorSendError.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun unenrollDeviceAndWait(
        context: Context,
        vacDeviceId: String
    ): UnenrollDeviceResponseMessage =
        suspendCancellableCoroutine { cont ->
            var msg: Message? = null
            try {
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "unenrollDeviceAndWait :: ${Thread.currentThread().name}"
                )
                val messageHandlerUnenrollDevice =
                    UnenrollDeviceMessageHandler(cont, Looper.getMainLooper())
                val unenrollDeviceMessage =
                    UnenrollDeviceMessage(context.packageName, vacDeviceId)
                val kernelMsgHandlerUnenrollDevice = Messenger(messageHandlerUnenrollDevice)
                msg =
                    Message.obtain(
                        messageHandlerUnenrollDevice,
                        MESSAGE.CLEAN_MERCHANT_APP_DATA.code
                    )
                val merchantKernelBundle =
                    Bundle().apply {
                        classLoader = UnenrollDeviceMessage::class.java.classLoader
                        putParcelable(
                            "PARCELABLE_MERCHANT_KERNEL_CLEANUP",
                            unenrollDeviceMessage
                        )
                    }
                msg.data = merchantKernelBundle
                msg.replyTo = kernelMsgHandlerUnenrollDevice
                mKernelMessenger.send(msg)
            } catch (e: RemoteException) {
                ConnectorLog.e(
                    "SDK_CONNECTOR",
                    "unenrollDeviceAndWait :: Exception :: Reason Code : \$" +
                            "${ConnectorStatus.ConnectorSendError} Message : Failed to send UnenrollDevice Request"
                )
                cont.resume(
                    UnenrollDeviceResponseMessage(
                        ConnectorStatus.ConnectorSendError.code
                    )
                )
                e.printStackTrace()
            } finally {
                msg?.recycle()
            }
        }

    /**
     * Parses a transaction response bundle from the kernel. For kernels older than
     * SDK_SUNSET_VERSION the kernel NFC activity is started first via the received pending intent.
     */
    internal fun handleTransactionResponseMessage(
        kernelMsgBundle: Bundle,
        activity: Activity,
        configCallback: ComponentCallbacks
    ): TransactionResponseMessage? {
        // Copy with the TransactionResponseMessage class loader to read the kernel version
        val versionKeyBundle = kernelMsgBundle.deepCopy()
        // Setting the loader on the copy leaves the original bundle's loader as it was for the
        // parser below.
        versionKeyBundle.classLoader = TransactionResponseMessage::class.java.classLoader
        // A kernel that sends no version key is treated as UNKNOWN_SDK_VERSION, which sorts below
        // SDK_SUNSET_VERSION and so takes the legacy branch.
        val kicSdkVersion = versionKeyBundle.getString("STRING_KERNEL_SDK_VERSION",
            UNKNOWN_SDK_VERSION)
        // Plain string comparison, which orders these versions correctly while every field has two
        // digits: "25.06.20" >= "25.06.10" is true, and "25.06.01" >= "25.06.10" is false.
        if (kicSdkVersion >= SDK_SUNSET_VERSION) {
            try {
                val transactionResponseMessage =
                    KernelMessageParser.parseTransactionResponseMessage(
                        kernelMsgBundle
                    ).also {
                        // Any action other than progress ends the transaction: the configuration
                        // callback is removed from the activity and the ongoing flag is cleared,
                        // which lets the screen receiver unbind again.
                        if (it.action != TransactionActionStatus.OnProgress.toString()) {
                            activity.unregisterComponentCallbacks(configCallback)
                            hasOngoingTransaction = false
                        }
                    }
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "Transaction Response Parsed on :: " +
                            " ${Thread.currentThread().name} $transactionResponseMessage"
                )
                return transactionResponseMessage
            } catch (e: Exception) {
                // A parse failure is logged and the method falls through to return null.
                ConnectorLog.e(
                    "SDK_CONNECTOR",
                    "Exception while handling" +
                            " transactionResponseMessage :: ${e.message}"
                )
            }
        } else {
            try {
                if (mIsKernelNFCActivityStartInitiated) {
                    val transactionResponseMessage =
                        KernelMessageParser.parseTransactionResponseMessage(
                            kernelMsgBundle
                        ).also {
                            // The legacy branch compares against the literal "Progress" rather
                            // than OnProgress's string.
                            if (it.action != "Progress") {
                                activity.unregisterComponentCallbacks(configCallback)
                                hasOngoingTransaction = false
                            }
                        }
                    return transactionResponseMessage
                } else {
                    // First legacy bundle: it carries a pending intent that launches the kernel's
                    // NFC activity instead of a response.
                    val pendingIntent =
                        KernelMessageParser.parsePendingIntentForActivityStartRequestMessage(
                            kernelMsgBundle
                        )
                    if (pendingIntent != null) {
                        // From Android 14 the sender of a pending intent must opt in for it to
                        // start an activity from the background, and these options grant that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            val options = ActivityOptions.makeBasic()
                            options.setPendingIntentBackgroundActivityStartMode(
                                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                            )
                            pendingIntent.send(options.toBundle())
                        } else {
                            pendingIntent.send()
                        }
                        // Set only after a send that didn't throw; a null intent or a canceled one
                        // leaves it false, so the next bundle is tried as a launch request again.
                        mIsKernelNFCActivityStartInitiated = true
                    }
                }
            } catch (e: Exception) {
                ConnectorLog.e(
                    "SDK_CONNECTOR",
                    "Exception while handling" +
                            " transactionResponseMessage :: ${e.message}"
                )
            }
        }
        // Null means there is nothing to emit: the legacy launch step, a missing intent or a
        // failure.
        return null
    }

    /**
     * Each collection of the returned flow runs prepareProducer anew.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override suspend fun prepare(context: Context): Flow<PrepareResponseMessage> =
        channelFlow {
            prepareProducer(context)
        }


    /**
     * Non-suspending: the caller owns the reply handler and so decides how replies are consumed.
     * timestamp is sent as last stored, not refreshed here, and a RemoteException from send
     * reaches the caller.
     */
    internal fun sendPrepareMessage(context: Context, prepareResponseMessageHandler: Handler) {
        val prepareRequestMessage =
            PrepareRequestMessage(
                AboutMerchant(
                    Process.myPid(),
                    context.packageName,
                    "Start",
                    "",
                    timestamp,
                    SDK_VERSION
                )
            )
        val merchantMessenger = Messenger(prepareResponseMessageHandler)
        val msg =
            Message.obtain(
                prepareResponseMessageHandler,
                MESSAGE.PREPARE.code
            )
        val merchantKernelBundle =
            Bundle().apply {
                classLoader = PrepareRequestMessage::class.java.classLoader
                putParcelable("PARCELABLE_MERCHANT_KERNEL_PREPARE", prepareRequestMessage)
                putString("STRING_CONNECTOR_SDK_VERSION", SDK_VERSION)
            }
        msg.data = merchantKernelBundle
        msg.replyTo = merchantMessenger
        mKernelMessenger.send(msg)
    }

    /**
     * Explains a failure from the shared flags in fixed order: not installed, then protection
     * disabled, then binding. For example, installed with Verify Apps off gives
     * PlayProtectOrVerifyAppDisabled, and installed and protected gives BindingError.
     */
    internal fun getFailureReasonCode(): Int {
        return if (!mIsKernelAppInstalled) {
            ConnectorStatus.KernelAppNotInstalled.code
        } else if (!mIsDevicePlayProtectAndVerifyAppEnabled) {
            ConnectorStatus.PlayProtectOrVerifyAppDisabled.code
        } else {
            ConnectorStatus.BindingError.code
        }
    }

    /**
     * true runs the enter block and false the exit block, each on Dispatchers.IO.
     */
    override suspend fun setForegroundService(inForeground: Boolean, context: Context): SetForegroundServiceResponseMessage {
        if (inForeground) {
            return withContext(Dispatchers.IO) { setForegroundServiceEnterBlock(context) }
        } else {
            return withContext(Dispatchers.IO) { setForegroundServiceExitBlock(context) }
        }
    }

    /**
     * Sends ENTER_FOREGROUND_SERVICE without a connector version. A RemoteException resumes with
     * getFailureReasonCode's code and the exception text in the message.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun sendEnterForegroundServiceRequestAndWait(
        setForegroundServiceMessage: SetForegroundServiceMessage
    ): SetForegroundServiceResponseMessage =
        suspendCancellableCoroutine { cont ->
            try {
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "sendEnterForegroundServiceRequestAndWait :: ${Thread.currentThread().name}"
                )

                val messageHandlerEnterForeground =
                    kernelMessageHandler(
                        onVersionCheckResponseReceived = EnterForegroundVersionCheckHandler(cont),
                        onApiResponseReceived = EnterForegroundResponseHandler(cont)
                    )

                val merchantMessengerEnterForeground = Messenger(messageHandlerEnterForeground)

                val enterForegroundMsg = Message.obtain(
                    messageHandlerEnterForeground,
                    MESSAGE.ENTER_FOREGROUND_SERVICE.code
                )

                val merchantKernelBundle = Bundle().apply {
                    classLoader = SetForegroundServiceMessage::class.java.classLoader
                    putParcelable(
                        "PARCELABLE_MERCHANT_KERNEL_ENTER_FOREGROUND",
                        setForegroundServiceMessage
                    )
                }

                enterForegroundMsg.data = merchantKernelBundle
                enterForegroundMsg.replyTo = merchantMessengerEnterForeground

                mKernelMessenger.send(enterForegroundMsg)
            } catch (e: RemoteException) {
                val errorCode = getFailureReasonCode()

                ConnectorLog.e(
                    "SDK_CONNECTOR",
                    "sendEnterForegroundServiceRequestAndWait :: Exception :: Reason Code : $errorCode"
                )
                cont.resume(
                    SetForegroundServiceResponseMessage(
                        errorCode,
                        "Failed to send message: ${e.message}"
                    )
                )
                e.printStackTrace()
            }
        }

    /**
     * Mirror of the enter request with EXIT_FOREGROUND_SERVICE, its own bundle key and its own
     * handlers.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun sendExitForegroundServiceRequestAndWait(
        setForegroundServiceMessage: SetForegroundServiceMessage
    ): SetForegroundServiceResponseMessage =
        suspendCancellableCoroutine { cont ->
            try {
                ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "sendExitForegroundServiceRequestAndWait :: ${Thread.currentThread().name}"
                )

                val messageHandlerExitForeground =
                    kernelMessageHandler(
                        onVersionCheckResponseReceived = ExitForegroundVersionCheckHandler(cont),
                        onApiResponseReceived = ExitForegroundResponseHandler(cont)
                    )

                val merchantMessengerExitForeground = Messenger(messageHandlerExitForeground)

                val exitForegroundMsg = Message.obtain(
                    messageHandlerExitForeground,
                    MESSAGE.EXIT_FOREGROUND_SERVICE.code
                )

                val merchantKernelBundle = Bundle().apply {
                    classLoader = SetForegroundServiceMessage::class.java.classLoader
                    putParcelable(
                        "PARCELABLE_MERCHANT_KERNEL_EXIT_FOREGROUND",
                        setForegroundServiceMessage
                    )
                }

                exitForegroundMsg.data = merchantKernelBundle
                exitForegroundMsg.replyTo = merchantMessengerExitForeground

                mKernelMessenger.send(exitForegroundMsg)
            } catch (e: RemoteException) {
                val errorCode = getFailureReasonCode()

                ConnectorLog.e(
                    "SDK_CONNECTOR",
                    "sendExitForegroundServiceRequestAndWait :: Exception :: Reason Code : $errorCode"
                )
                cont.resume(
                    SetForegroundServiceResponseMessage(
                        errorCode,
                        "Failed to send message: ${e.message}"
                    )
                )
                e.printStackTrace()
            }
        }

    /**
     * Binds only when the flag reads unbound, since the || short-circuits and a live binding skips
     * doBindService. When binding fails, the KiCSdkException carries getFailureReasonCode's code
     * as a string, for example KernelAppNotInstalled's code when the kernel was never detected.
     */
    @Throws(KiCSdkException::class)
    internal suspend fun checkEligibility(context: Context): Map<String, Set<Int>> {
      // bind to the Kic Kernel service
      if (mIsKernelServiceBound || doBindService(context)) {
        return checkEligibilityAndWait(context)
      }

      throw KiCSdkException(getFailureReasonCode().toString())
    }

    /**
     * Parses the bundle and emits it into the flow's channel; send suspends while the channel is
     * full, and a closed channel or a parse error surfaces as an exception to the caller.
     */
    internal suspend fun sendTransactionResponse(result: Bundle, scope: ProducerScope<TransactionResponseMessage>) {
    	val transactionResponse = KernelMessageParser.parseTransactionResponseMessage(result)

    	scope.send(transactionResponse)
    }
}
