/*
 * Builds a transaction-config request that identifies the calling process and package, sends it to
 * the kernel service and suspends until the reply arrives. A pending device migration ends the
 * call before any message is sent. An unbound service is bound first. Either failure comes back as
 * a response that carries only a status code, and no exception is thrown.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.connector.common.util.ConnectorUtil
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

internal suspend fun getTransactionConfigTask(context: Context): TransactionConfigResponseMessage {

    val isMigrationNeeded = ConnectorUtil.isDeviceMigrationNeeded(context)

    val aboutMerchant = AboutMerchant(
        Process.myPid(),
        context.packageName,
        "Start",
        timestamp = KiCThinClientImpl.timestamp,
        sdkVersion = "25.06.20"
    )
    val transactionConfigMessage = TransactionConfigMessage(aboutMerchant)

    // The migration check comes before any binding, so a device that needs migration never reaches
    // the service. Callers get KeyRotationNeeded and must migrate first.
    if (isMigrationNeeded) {
        ConnectorLog.w("SDK_CONNECTOR", "getTransactionConfig :: Device Migration Needed")
        return TransactionConfigResponseMessage(ThinClientPrepareStatus.KeyRotationNeeded.code)
    }

    return if (KiCThinClientImpl.mIsKernelServiceBound) {
        KiCThinClientImpl.sendTransactionConfigMessageAndWait(transactionConfigMessage)
    } else {
        val bindStatus = KiCThinClientImpl.doBindService(context)

        if (!bindStatus) {
            TransactionConfigResponseMessage(ConnectorStatus.BindingError.code)
        } else {
            KiCThinClientImpl.sendTransactionConfigMessageAndWait(transactionConfigMessage)
        }
    }
}
