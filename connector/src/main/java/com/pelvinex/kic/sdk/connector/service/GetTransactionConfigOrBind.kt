/*
 * Asks the kernel service for transaction configuration on behalf of the calling app, which it
 * identifies by process id and package name. A pending device migration ends the request early
 * with a KeyRotationNeeded status code. Otherwise the request goes over the existing binding or a
 * new one. Unlike initializeOrBind, a failed bind is reported as a BindingError status code rather
 * than as an error message.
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

internal suspend fun getTransactionConfigOrBind(context: Context): TransactionConfigResponseMessage {

    val needDeviceMigration = ConnectorUtil.isDeviceMigrationNeeded(context)

    val appId = context.packageName
    val pid = Process.myPid()

    val transactionConfigMessage = TransactionConfigMessage(
        AboutMerchant(
            pid,
            appId,
            "Start",
            timestamp = KiCThinClientImpl.timestamp,
            sdkVersion = "25.06.00"
        )
    )

    // The migration check comes before the bound flag is read, so while migration is pending the
    // function returns without binding or sending anything.
    if (needDeviceMigration) {
        ConnectorLog.w(
            "SDK_CONNECTOR",
            "getTransactionConfig :: Device Migration Needed",
        )
        return TransactionConfigResponseMessage(
            statusCode = ThinClientPrepareStatus.KeyRotationNeeded.code
        )
    }
    return if (KiCThinClientImpl.mIsKernelServiceBound) {
        KiCThinClientImpl.sendTransactionConfigMessageAndWait(transactionConfigMessage)
    } else {
        val isBound = KiCThinClientImpl.doBindService(context)
        if (isBound) {
            KiCThinClientImpl.sendTransactionConfigMessageAndWait(transactionConfigMessage)
        } else {
            TransactionConfigResponseMessage(
                statusCode = ConnectorStatus.BindingError.code
            )
        }
    }
}
