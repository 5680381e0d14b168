package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.content.Context

import com.pelvinex.kic.sdk.common.ipc.AboutDevice
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.connector.data.EnrollmentConfig
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.data.MerchantConfig
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.connector.data.TransactionConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.transformWhile

/**
 * The deprecated VAC API, kept for existing callers: every call is done by [KiCThinClientImpl],
 * and results are handed to the VAC callbacks.
 */
object VACThinClientImpl : IVACThinClient {
    // Nothing in the connector records a finished init, so this object keeps it: true after
    // its last init call got a response without an error message.
    @Volatile
    private var isInitialized = false

    override fun getKernelAppPackageName(): String = KiCThinClientImpl.getKernelAppPackageName()

    override suspend fun isKernelAppInstalled(context: Context): AboutDevice? =
        KiCThinClientImpl.isKernelAppInstalled(context)

    /**
     * Reflects only init calls made through this object.
     */
    override fun isVACSDKInitialized(): Boolean = isInitialized

    override suspend fun doBindService(applicationContext: Context): Boolean? =
        KiCThinClientImpl.doBindService(applicationContext)

    override fun isServiceBound(): Boolean = KiCThinClientImpl.isServiceBound()

    override suspend fun getVacEligibility(applicationContext: Context): Map<String, Set<Int>>? =
        KiCThinClientImpl.getKiCEligibility(applicationContext)

    /**
     * Returns the device certificates. An error message in the kernel's response is thrown as a
     * [KiCSdkException] carrying it.
     */
    override suspend fun init(
        applicationContext: Context,
        merchantConfig: MerchantConfig
    ): List<String>? {
        // Cleared first, so a failing or throwing call reports not initialized even after an
        // earlier success.
        isInitialized = false
        val response = KiCThinClientImpl.init(applicationContext, merchantConfig)
        // Thrown before the flag is set, so an error response leaves isInitialized false.
        response.errorMessage?.let { throw KiCSdkException(it) }
        isInitialized = true
        return response.deviceCerts
    }

    /**
     * A response without a status code is a success. A status code, or a [KiCSdkException] from
     * the connector (such as an old kernel version), goes to [EnrollCallback.onError].
     */
    override suspend fun enrollDevice(
        applicationContext: Context,
        enrollmentConfig: EnrollmentConfig,
        callback: EnrollCallback
    ) {
        val response = try {
            KiCThinClientImpl.enrollDevice(applicationContext, enrollmentConfig)
        } catch (e: KiCSdkException) {
            // A KiCSdkException without a message is reported as FAILED.
            callback.onError(e.errorMessage ?: IVACThinClient.Status.FAILED.toString())
            return
        }
        val statusCode = response.statusCode
        if (statusCode != null) {
            // The code is passed as text, so both error paths give the callback a string.
            callback.onError(statusCode.toString())
            return
        }
        // The lists are copied into new mutable lists; the two maps stay null when the response
        // has none.
        callback.onSuccess(
            TransactionConfig(
                currencyCodes = response.currencyCodes.toMutableList(),
                transactionTypes = response.transactionTypes.toMutableList(),
                supportedLanguages = response.supportedLanguages?.toMutableMap(),
                supportedCountries = response.supportedCountries?.toMutableMap(),
                vacDeviceID = response.vacDeviceId
            )
        )
    }

    override suspend fun startTransaction(
        activity: Activity,
        applicationContext: Context,
        transaction: Transaction,
        transactionCallback: TransactionCallback
    ) = KiCThinClientImpl.startTransaction(activity, transaction).deliverTo(transactionCallback)

    override suspend fun sendMerchantCustomInfo(
        applicationContext: Context,
        transaction: Transaction,
        transactionCallback: TransactionCallback
    ) = KiCThinClientImpl.sendMerchantCustomInfo(applicationContext, transaction.merchantCustomInfo)
        .deliverTo(transactionCallback)

    /**
     * Delivers a single response; there is no flow to collect.
     */
    override suspend fun cancelTransaction(
        applicationContext: Context,
        transaction: Transaction,
        transactionCallback: TransactionCallback
    ) = transactionCallback.deliver(KiCThinClientImpl.cancelTransaction(applicationContext))

    override suspend fun startUpSdk(context: Context) = KiCThinClientImpl.startUpSdk(context)

    override suspend fun unbindKernelService(applicationContext: Context) =
        KiCThinClientImpl.unbindKernelService(applicationContext)

    override suspend fun migrateDeviceToKernelServiceApp(context: Context): Int? =
        KiCThinClientImpl.migrateDeviceToKernelServiceApp(context)

    // The connector's flows stay open after the last response, so collecting stops after the
    // first response that is not progress, the same test that ends the transaction in
    // KiCThinClientImpl.handleTransactionResponseMessage.
    private suspend fun Flow<TransactionResponseMessage?>.deliverTo(callback: TransactionCallback) =
        filterNotNull()
            .transformWhile {
                emit(it)
                // The test runs after emit, so the first response that is not progress is still
                // delivered before collection stops. If no such response arrives, collection waits
                // for as long as the flow stays open.
                it.action == TransactionActionStatus.OnProgress.toString()
            }
            .collect { callback.deliver(it) }

    // Any action other than progress or complete is a failure, as in
    // TransactionActionStatus.fromStatus.
    private fun TransactionCallback.deliver(response: TransactionResponseMessage) {
        // A null status code is passed as SUCCESS for every action, failure included.
        val status = response.statusCode ?: IVACThinClient.Status.SUCCESS
        // Each response goes to exactly one callback method, picked by its action.
        when (TransactionActionStatus.fromStatus(response.action)) {
            TransactionActionStatus.OnProgress -> onProgress(status, response)
            TransactionActionStatus.OnComplete -> onComplete(status, response)
            TransactionActionStatus.OnFailure -> onFailure(status, response)
        }
    }
}
