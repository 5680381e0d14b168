/*
 * Declares the client-side API through which an app reaches a separate kernel app: checking
 * install, binding its service, setting up the merchant, enrolling, and running transactions.
 * Every call that does work with the kernel is a suspend function, so it must be called from a
 * coroutine. Most results are nullable response messages. Transactions and custom merchant info
 * instead report back as Flows of messages.
 */
package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.content.Context

import com.pelvinex.kic.sdk.common.ipc.AboutDevice
import com.pelvinex.kic.sdk.common.ipc.ButtonProperties
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.PrepareResponseMessage
import com.pelvinex.kic.sdk.common.ipc.SetForegroundServiceResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.UnenrollDeviceResponseMessage
import com.pelvinex.kic.sdk.connector.data.EnrollmentConfig
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.data.MerchantConfig
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.common.status.PrepareStatus

import kotlinx.coroutines.flow.Flow

/**
 * Every method takes a Context or Activity except getKernelAppPackageName, isServiceBound and
 * setButtonProperties.
 */
interface IKiCThinClient {
    /**
     * The result is device information rather than a plain flag, and it is nullable, so callers
     * must handle null separately.
     */
    suspend fun isKernelAppInstalled(context: Context): AboutDevice?
    fun getKernelAppPackageName(): String
    /**
     * A nullable Boolean gives three outcomes (true, false, null), so callers should not treat
     * null as false without checking.
     */
    suspend fun doBindService(context: Context): Boolean?
    fun isServiceBound(): Boolean
    @Throws(Exception::class)
    suspend fun getKiCEligibility(context: Context): Map<String, Set<Int>>?
    @Throws(Exception::class)
    suspend fun init(context: Context, merchantConfig: MerchantConfig): InitializeResponseMessage?
    @Throws(Exception::class)
    suspend fun enrollDevice(context: Context, enrollmentConfig: EnrollmentConfig): EnrolledResponseMessage?
    fun registerActivityForNFC(activity: Activity)
    /**
     * Registration calls are not suspending, so they can run straight from Activity lifecycle
     * callbacks without a coroutine.
     */
    fun unregisterActivityForNFC(activity: Activity)
    /**
     * Returns nothing, so the caller gets no confirmation that the properties were applied.
     */
    fun setButtonProperties(propertiesList: List<ButtonProperties>)

    /**
     * Unlike the others, this declares KiCSdkException specifically; collectors of the returned
     * Flow must handle null emissions.
     */
    @Throws(KiCSdkException::class)
    suspend fun startTransaction(activity: Activity,
                                transaction : Transaction): Flow<TransactionResponseMessage?>
    /**
     * Replies arrive as the same nullable TransactionResponseMessage Flow type that
     * startTransaction uses.
     */
    @Throws(Exception::class)
    suspend fun sendMerchantCustomInfo (context: Context, merchantCustomInfo: String) : Flow<TransactionResponseMessage?>

    /**
     * Calling this still compiles but raises a deprecation warning.
     */
    @Deprecated("This API is not needed to be called by integrating application as Tap to Pay Ready app will cancel transaction when the user clicked on the cancel button.")
    @Throws(Exception::class)
    suspend fun cancelTransaction(context: Context): TransactionResponseMessage?
    @Throws(Exception::class)
    suspend fun startUpSdk(context: Context)
    /**
     * Unlike isServiceBound, unbinding suspends and may throw.
     */
    @Throws(Exception::class)
    suspend fun unbindKernelService(context: Context)
    @Throws(Exception::class)
    suspend fun migrateDeviceToKernelServiceApp(context: Context) : Int?
    @Throws(Exception::class)
    suspend fun cancelPayByLink(context : Context, transaction : Transaction) : TransactionResponseMessage?

    suspend fun getTransactionConfig(context: Context) : TransactionConfigResponseMessage?
    @Throws(Exception::class)
    suspend fun unenrollDevice(context: Context, vacDeviceId: String) : UnenrollDeviceResponseMessage?
    suspend fun getKiCSdkVersion(context: Context) : KiCSdkVersionResponseMessage?

    /**
     * Has the kernel prepare for transactions; the flow emits each [PrepareStatus] step it reports.
     */
    suspend fun prepare(context: Context): Flow<PrepareResponseMessage>

    /**
     * Asks the kernel to enter (true) or exit (false) foreground-service mode.
     */
    suspend fun setForegroundService(inForeground: Boolean, context: Context): SetForegroundServiceResponseMessage

}
