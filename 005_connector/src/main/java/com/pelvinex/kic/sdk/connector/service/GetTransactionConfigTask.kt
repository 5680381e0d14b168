/*
 * Builds a transaction-config request that describes the calling app, sends it to the kernel
 * service, and suspends until the reply arrives. A pending device migration short-circuits
 * everything: the method returns a KeyRotationNeeded status and never binds or sends. Otherwise it
 * sends at once if mIsKernelServiceBound is set. If not, it binds first, and a failed bind returns
 * ConnectorStatus.BindingError instead of sending.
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

@Suppress("LongMethod")
internal suspend fun KiCThinClientImpl.getTransactionConfigTask(
    context: Context
): TransactionConfigResponseMessage {
    val isMigrationNeeded = ConnectorUtil.isDeviceMigrationNeeded(context = context)
    val request =
        TransactionConfigMessage(
            AboutMerchant(
                pid = Process.myPid(),
                packageName = context.packageName,
                senderString = "Start",
                timestamp = timestamp,
                sdkVersion = "25.06.10"
            )
        )
    // The migration check comes before any bind attempt, so a device needing migration never opens
    // a connection to the kernel service.
    if (isMigrationNeeded) {
        ConnectorLog.w(tag = "SDK_CONNECTOR", msg = "getTransactionConfig :: Device Migration Needed")
        return TransactionConfigResponseMessage(ThinClientPrepareStatus.KeyRotationNeeded.code)
    }
    // Only the bound flag is checked here, not mKernelMessenger, unlike getKiCSdkVersionTask.
    if (mIsKernelServiceBound) {
        return sendTransactionConfigMessageAndWait(request = request)
    }
    // if kernel service is not connected
    val isBindSuccessful = doBindService(context)
    if (isBindSuccessful.not()) {
        return TransactionConfigResponseMessage(ConnectorStatus.BindingError.code)
    }
    return sendTransactionConfigMessageAndWait(request = request)
}
