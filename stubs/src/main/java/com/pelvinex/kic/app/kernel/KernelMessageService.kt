// Stand-in for the kernel app's KernelMessageService (the kernel app can't be had here): a bound
// service whose Messenger answers each request the connector sends with the reply code and bundle
// that KernelMessageParser reads, built from the request as a kernel would, in plain form (no
// server, no keys, no card reader). Tests register its binder with Robolectric, mark PACKAGE_NAME
// installed, and use the companion's controls to play a too-old kernel or a failing one.
package com.pelvinex.kic.app.kernel

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import com.nimbusds.jose.JWSObject
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.EXTRAS
import com.pelvinex.kic.sdk.common.ipc.EligibilityResponseMessage
import com.pelvinex.kic.sdk.common.ipc.EnrolledMessage
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KERNEL_PACKAGE_NAME
import com.pelvinex.kic.sdk.common.ipc.KeyRotationMessage
import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_KERNEL_MERCHANT_CLEAN_APP_DATA_RESPONSE
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_KERNEL_MERCHANT_ELIGIBILITY
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_KERNEL_MERCHANT_ENROLL
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_KERNEL_MERCHANT_ENTER_FOREGROUND
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_KERNEL_MERCHANT_EXIT_FOREGROUND
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_KERNEL_MERCHANT_INITIALIZATION
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_KERNEL_MERCHANT_KEY_ROTATION
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_KERNEL_MERCHANT_KIC_SDK_VERSION
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_KERNEL_MERCHANT_PREPARE
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_KERNEL_MERCHANT_START_UP_SDK
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_KERNEL_MERCHANT_TRANSACTION
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_KERNEL_MERCHANT_TRANSACTION_CONFIG
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_MERCHANT_KERNEL_CLEAN_APP_DATA
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_MERCHANT_KERNEL_ELIGIBILITY
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_MERCHANT_KERNEL_ENROLL
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_MERCHANT_KERNEL_INITIALIZATION
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_MERCHANT_KERNEL_KEY_ROTATION
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_MERCHANT_KERNEL_SEND_MERCHANT_INFO
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_MERCHANT_KERNEL_TRANSACTION
import com.pelvinex.kic.sdk.common.ipc.PrepareResponseMessage
import com.pelvinex.kic.sdk.common.ipc.STRING_CONNECTOR_SDK_VERSION
import com.pelvinex.kic.sdk.common.ipc.STRING_KERNEL_SDK_VERSION
import com.pelvinex.kic.sdk.common.ipc.SetForegroundServiceResponseMessage
import com.pelvinex.kic.sdk.common.ipc.StartUpSdkResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionConfig
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.UnenrollDeviceMessage
import com.pelvinex.kic.sdk.common.ipc.UnenrollDeviceResponseMessage
import com.pelvinex.kic.sdk.common.status.ForegroundServiceStatus
import com.pelvinex.kic.sdk.common.status.InitializeStatus
import com.pelvinex.kic.sdk.common.status.OnProgressStatus
import com.pelvinex.kic.sdk.common.status.PrepareStatus
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.common.status.TransactionFinalStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import com.pelvinex.kic.sdk.common.status.TransactionType
import com.pelvinex.kic.sdk.common.status.UnenrollDeviceStatus
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class KernelMessageService : Service() {
    private var inForeground = false
    private var transactionId = ""
    @Volatile private var dead = false

    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == diesAfter?.code) dead = true
            received += msg.what
            val to = msg.replyTo ?: return
            val data = msg.data.apply { classLoader = KernelMessageService::class.java.classLoader }
            try {
                answer(msg.what, data, to)
            } catch (e: RemoteException) {
                // The merchant app is gone: nobody to answer.
            }
        }
    }

    // The kernel runs in another process: requests reach it parceled, never as the sender's own
    // Message object, so the binder is not handed out as a local one.
    override fun onBind(intent: Intent?): IBinder {
        val messengerBinder = Messenger(handler).binder
        return object : Binder() {
            override fun queryLocalInterface(descriptor: String): IInterface? = null

            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
                if (dead) throw DeadObjectException() else messengerBinder.transact(code, data, reply, flags)
        }
    }

    private fun answer(code: Int, data: Bundle, to: Messenger) {
        if (tooOld) {
            val required = data.getString(STRING_CONNECTOR_SDK_VERSION) ?: KERNEL_VERSION
            return to.reply(
                MESSAGE.VERSION_CHECK_RESPONSE, PARCELABLE_KERNEL_MERCHANT_KIC_SDK_VERSION,
                KiCSdkVersionResponseMessage(null, KERNEL_VERSION, mapOf(EXTRAS.MIN_KERNEL_APP_VERSION_REQUIRED.key to required))
            )
        }
        when (MESSAGE.entries.firstOrNull { it.code == code }) {
            // The map holds, for the asking merchant, the eligibility checks its device fails: none.
            MESSAGE.ELIGIBILITY_CHECK -> {
                val merchant = data.read<AboutMerchant>(PARCELABLE_MERCHANT_KERNEL_ELIGIBILITY) ?: AboutMerchant()
                to.reply(
                    MESSAGE.ELIGIBILITY_CHECK_RESPONSE, PARCELABLE_KERNEL_MERCHANT_ELIGIBILITY,
                    EligibilityResponseMessage(mapOf(merchant.packageName to emptySet()), failureStatus)
                )
            }
            MESSAGE.INITIALIZE_SDK -> to.reply(
                MESSAGE.INITIALIZE_SDK_RESPONSE, PARCELABLE_KERNEL_MERCHANT_INITIALIZATION,
                initialize(data.read(PARCELABLE_MERCHANT_KERNEL_INITIALIZATION))
            )
            MESSAGE.ENROLL_DEVICE -> to.reply(
                MESSAGE.ENROLL_DEVICE_RESPONSE, PARCELABLE_KERNEL_MERCHANT_ENROLL,
                enroll(data.read(PARCELABLE_MERCHANT_KERNEL_ENROLL) ?: EnrolledMessage())
            )
            MESSAGE.START_UP_SDK -> to.reply(
                MESSAGE.START_UP_SDK_RESPONSE, PARCELABLE_KERNEL_MERCHANT_START_UP_SDK,
                StartUpSdkResponseMessage(failureStatus)
            )
            MESSAGE.KIC_SDK_VERSION -> to.reply(
                MESSAGE.KIC_SDK_VERSION_RESPONSE, PARCELABLE_KERNEL_MERCHANT_KIC_SDK_VERSION,
                KiCSdkVersionResponseMessage(failureStatus, KERNEL_VERSION)
            )
            // A config always carries a TransactionConfig: the parceler reads one whether or not it was written.
            MESSAGE.TRANSACTION_CONFIG -> to.reply(
                MESSAGE.TRANSACTION_CONFIG_RESPONSE, PARCELABLE_KERNEL_MERCHANT_TRANSACTION_CONFIG,
                TransactionConfigResponseMessage(failureStatus, TransactionConfig(transactionTypes = TRANSACTION_TYPES))
            )
            MESSAGE.CLEAN_MERCHANT_APP_DATA -> {
                val request = data.read<UnenrollDeviceMessage>(PARCELABLE_MERCHANT_KERNEL_CLEAN_APP_DATA)
                val status = failureStatus ?: when {
                    request == null || request.packageName.isBlank() -> UnenrollDeviceStatus.MissingPackageName
                    request.vacDeviceId.isBlank() -> UnenrollDeviceStatus.MissingVacDeviceId
                    else -> UnenrollDeviceStatus.Success
                }.code
                to.reply(
                    MESSAGE.CLEAN_APP_DATA_RESPONSE, PARCELABLE_KERNEL_MERCHANT_CLEAN_APP_DATA_RESPONSE,
                    UnenrollDeviceResponseMessage(status)
                )
            }
            // First step of a migration: a device that still holds a vacDeviceId gets the certs to sign.
            MESSAGE.KEY_ROTATION_MIGRATION -> {
                val request = data.read(PARCELABLE_MERCHANT_KERNEL_KEY_ROTATION) ?: KeyRotationMessage()
                val needed = request.vacDeviceId.isNotBlank()
                to.reply(
                    MESSAGE.KEY_ROTATION_MIGRATION_RESPONSE, PARCELABLE_KERNEL_MERCHANT_KEY_ROTATION,
                    KeyRotationResponseMessage(
                        if (needed) rotationCerts(request.vacDeviceId) else "",
                        failureStatus ?: (if (needed) ThinClientPrepareStatus.KeyRotationNeeded
                            else ThinClientPrepareStatus.KeyRotationNotNeeded).code
                    )
                )
            }
            // Second step: the rotation succeeds when the device sends back, as a compact JWS with a kid,
            // the certs issued to it.
            MESSAGE.KEY_ROTATION -> {
                val request = data.read(PARCELABLE_MERCHANT_KERNEL_KEY_ROTATION) ?: KeyRotationMessage()
                lastKeyRotation = request
                val signed = runCatching { JWSObject.parse(request.signedPayload) }.getOrNull()
                val rotated = request.vacDeviceId.isNotBlank() && signed != null && !signed.header.keyID.isNullOrEmpty() &&
                    signed.payload.toString() == rotationCerts(request.vacDeviceId)
                to.reply(
                    MESSAGE.KEY_ROTATION_RESPONSE, PARCELABLE_KERNEL_MERCHANT_KEY_ROTATION,
                    KeyRotationResponseMessage(
                        request.keyRotationCerts,
                        failureStatus ?: (if (rotated) ThinClientPrepareStatus.KeyRotationSuccess
                            else ThinClientPrepareStatus.KeyRotationFailure).code
                    )
                )
            }
            // No response code exists for it; the connector only logs whatever comes back.
            MESSAGE.SET_BUTTON_PROPERTIES -> {
                val request = data.read(PARCELABLE_MERCHANT_KERNEL_TRANSACTION) ?: TransactionMessage()
                val buttons = request.buttonProperties.associate {
                    it.name to "${it.xPosition},${it.yPosition},${it.widthInDp}x${it.heightInDp}"
                }
                to.reply(
                    MESSAGE.SET_BUTTON_PROPERTIES, PARCELABLE_KERNEL_MERCHANT_TRANSACTION,
                    progress(OnProgressStatus.PosStateMsg.code, extras = buttons)
                )
            }
            MESSAGE.START_TRANSACTION -> to.replyInSteps(
                MESSAGE.START_TRANSACTION_RESPONSE, PARCELABLE_KERNEL_MERCHANT_TRANSACTION,
                transaction(data.read(PARCELABLE_MERCHANT_KERNEL_TRANSACTION) ?: TransactionMessage())
            )
            MESSAGE.SEND_MERCHANT_CUSTOM_INFO -> {
                val request = data.read(PARCELABLE_MERCHANT_KERNEL_SEND_MERCHANT_INFO) ?: TransactionMessage()
                to.reply(
                    MESSAGE.SEND_MERCHANT_CUSTOM_INFO_RESPONSE, PARCELABLE_KERNEL_MERCHANT_TRANSACTION,
                    progress(OnProgressStatus.SendInfo.code, customInfo = request.merchantInfo)
                )
            }
            MESSAGE.CANCEL_TRANSACTION -> to.reply(
                MESSAGE.CANCEL_TRANSACTION_RESPONSE, PARCELABLE_KERNEL_MERCHANT_TRANSACTION,
                outcome(transactionId, TransactionFinalStatus.Abort, OnProgressStatus.PosStateCancel.code)
            )
            MESSAGE.CANCEL_PAY_BY_LINK -> {
                val request = data.read(PARCELABLE_MERCHANT_KERNEL_TRANSACTION) ?: TransactionMessage()
                to.reply(
                    MESSAGE.CANCEL_PAY_BY_LINK_RESPONSE, PARCELABLE_KERNEL_MERCHANT_TRANSACTION,
                    outcome(request.merchantTransactionId, TransactionFinalStatus.Abort, OnProgressStatus.PosStateCancel.code)
                )
            }
            MESSAGE.PREPARE -> to.replyInSteps(
                MESSAGE.PREPARE_RESPONSE, PARCELABLE_KERNEL_MERCHANT_PREPARE,
                (failureStatus?.let { listOf(PrepareStatus.PrepareCalled.code, it) } ?: PrepareStatus.entries.map { it.code })
                    .map { PrepareResponseMessage(it) }
            )
            MESSAGE.ENTER_FOREGROUND_SERVICE -> to.reply(
                MESSAGE.ENTER_FOREGROUND_SERVICE_RESPONSE, PARCELABLE_KERNEL_MERCHANT_ENTER_FOREGROUND, foreground(true)
            )
            MESSAGE.EXIT_FOREGROUND_SERVICE -> to.reply(
                MESSAGE.EXIT_FOREGROUND_SERVICE_RESPONSE, PARCELABLE_KERNEL_MERCHANT_EXIT_FOREGROUND, foreground(false)
            )
            else -> Unit
        }
    }

    /** Checks the server keys and issues the device certs for that server and namespace. */
    private fun initialize(request: InitializeMessage?): InitializeResponseMessage {
        val error = failureStatus ?: when {
            request == null -> InitializeStatus.Failed.code
            request.encKey.isBlank() -> InitializeStatus.EncPubNull.code
            request.authKey.isBlank() -> InitializeStatus.AuthPubNull.code
            else -> null
        }
        if (error != null || request == null) return InitializeResponseMessage(errorMessage = error.toString())
        val server = listOf(request.serverAuthenticationUrl, request.serverNameSpace.orEmpty(), request.aboutMerchant.packageName)
        return InitializeResponseMessage(listOf("deviceAuth", "deviceEnc").map { cert(listOf(it) + server) })
    }

    private fun enroll(request: EnrolledMessage): EnrolledResponseMessage {
        val vacDeviceId = request.aboutMerchant.vacDeviceId
        val status = failureStatus ?: when {
            request.deviceAuthPubKID.isBlank() -> InitializeStatus.DeviceAuthPubKidEmpty.code
            vacDeviceId.isBlank() -> InitializeStatus.VacDeviceIdEmpty.code
            else -> null
        }
        return EnrolledResponseMessage(
            vacDeviceId = vacDeviceId,
            transactionTypes = TRANSACTION_TYPES,
            statusCode = status,
            extras = request.extras.orEmpty() + ("deviceAuthPubKID" to request.deviceAuthPubKID)
        )
    }

    /** An in-progress reply, then the final one carrying the transaction's own fields. */
    private fun transaction(request: TransactionMessage): List<TransactionResponseMessage> {
        transactionId = request.merchantTransactionId.ifBlank { UUID.randomUUID().toString() }
        val details = request.additionalDetails.orEmpty() + mapOf(
            "amount" to request.amount,
            "cashback" to request.cashback,
            "tip" to request.tip,
            "merchantTransactionID" to request.merchantTransactionId,
            "transactionType" to request.transactionType.value
        )
        val failed = failureStatus ?: TransactionStatus.MissingParameter.code.takeIf { request.amount.isBlank() }
        if (failed != null) return listOf(failure(transactionId, failed, details))
        return listOf(
            progress(TransactionStatus.TransactionInProgress.code),
            outcome(transactionId, TransactionFinalStatus.Approve, null, details)
        )
    }

    private fun progress(status: Int, customInfo: String = "", extras: Map<String, String>? = null) =
        failureStatus?.let { failure(transactionId, it, extras) } ?: TransactionResponseMessage(
            transactionId, action = TransactionActionStatus.OnProgress.toString(), statusCode = status,
            acquirerCustomInfo = customInfo, extras = extras
        )

    private fun outcome(id: String, final: TransactionFinalStatus, status: Int?, extras: Map<String, String>? = null) =
        failureStatus?.let { failure(id, it, extras) } ?: TransactionResponseMessage(
            id, final.toString(), action = TransactionActionStatus.OnComplete.toString(), statusCode = status, extras = extras
        )

    private fun failure(id: String, status: Int, extras: Map<String, String>?) = TransactionResponseMessage(
        id, TransactionFinalStatus.Failure.toString(), action = TransactionActionStatus.OnFailure.toString(),
        statusCode = status, extras = extras
    )

    private fun foreground(enter: Boolean): SetForegroundServiceResponseMessage {
        failureStatus?.let { return SetForegroundServiceResponseMessage(it, "Failed") }
        val status = when {
            enter == inForeground -> if (enter) ForegroundServiceStatus.ForegroundServiceAlreadyActive
                else ForegroundServiceStatus.ForegroundServiceNotActive
            enter -> ForegroundServiceStatus.ForegroundServiceEntered
            else -> ForegroundServiceStatus.ForegroundServiceExited
        }
        inForeground = enter
        return SetForegroundServiceResponseMessage(status.code, status.name)
    }

    private fun rotationCerts(vacDeviceId: String) = cert(listOf("keyRotation", vacDeviceId))

    private fun cert(parts: List<String>) = Base64.getEncoder().encodeToString(parts.joinToString("|").toByteArray())

    @Suppress("DEPRECATION")
    private inline fun <reified T : Parcelable> Bundle.read(key: String): T? = getParcelable<Parcelable>(key) as? T

    private fun Messenger.reply(what: MESSAGE, key: String, value: Parcelable) = send(
        Message.obtain(null, what.code).apply {
            data = Bundle().apply {
                putParcelable(key, value)
                // From 25.06.10 the connector reads transaction replies directly, with no activity start first.
                putString(STRING_KERNEL_SDK_VERSION, KERNEL_VERSION)
            }
        }
    )

    /** Replies spaced out, as a kernel's come while it works, so the connector gets them in order. */
    private fun Messenger.replyInSteps(what: MESSAGE, key: String, values: List<Parcelable>) =
        values.forEachIndexed { i, value ->
            steps.schedule({ runCatching { reply(what, key, value) } }, i * STEP_MS, TimeUnit.MILLISECONDS)
        }

    companion object {
        const val PACKAGE_NAME = KERNEL_PACKAGE_NAME
        const val KERNEL_VERSION = "25.06.20"
        private const val STEP_MS = 20L
        private val TRANSACTION_TYPES = TransactionType.entries.filter { it != TransactionType.DEFAULT }.map { it.value }
        private val steps = Executors.newSingleThreadScheduledExecutor { Thread(it, "kernel-replies").apply { isDaemon = true } }

        /** What a test registers the binder for, and the intent the connector binds with. */
        val componentName: ComponentName get() = ComponentName(PACKAGE_NAME, KernelMessageService::class.java.name)
        val bindIntent: Intent get() = Intent("BIND_TO_PAYMENT_KERNEL").setPackage(PACKAGE_NAME)

        /** When true, every request is answered as by a kernel too old for this connector. */
        @Volatile var tooOld = false
        /** When set, the kernel's process dies with that request: it answers it, then takes no more. */
        @Volatile var diesAfter: MESSAGE? = null
        /** When set, replies carry this status code instead of success. */
        @Volatile var failureStatus: Int? = null
        /** The request codes received, in order. */
        @Volatile var received: MutableList<Int> = Collections.synchronizedList(mutableListOf())
        /** The last KEY_ROTATION request, as the kernel received it. */
        @Volatile var lastKeyRotation: KeyRotationMessage? = null

        fun reset() {
            tooOld = false
            failureStatus = null
            diesAfter = null
            received = Collections.synchronizedList(mutableListOf())
            lastKeyRotation = null
        }
    }
}
