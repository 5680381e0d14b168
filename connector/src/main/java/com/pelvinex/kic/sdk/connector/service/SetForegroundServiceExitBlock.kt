/*
 * Asks an already-bound kernel service to leave foreground mode; this code never binds on its own.
 * It builds an AboutMerchant tagged "ExitForeground", sends it through
 * sendExitForegroundServiceRequestAndWait, and suspends until the reply arrives. An Exited or
 * NotActive reply stores "false" under FOREGROUND_SERVICE_ENABLED. After any reply, the kernel
 * service is then unbound.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process

import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.SetForegroundServiceMessage
import com.pelvinex.kic.sdk.common.ipc.SetForegroundServiceResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.ForegroundServiceStatus
import com.pelvinex.kic.sdk.connector.data.local.Preferences
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl.mIsKernelServiceBound
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl.mKernelMessenger
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl.sendExitForegroundServiceRequestAndWait
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl.timestamp
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl.unbindKernelService
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

/*
 * Request Kernel service to exit foreground
 */
internal suspend fun setForegroundServiceExitBlock(context: Context): SetForegroundServiceResponseMessage {

    // Merchant info
    val aboutMerchant = AboutMerchant(Process.myPid(), context.packageName,
        "ExitForeground",
        timestamp = timestamp, sdkVersion = "25.06.20")

    // Create the request message
    val request = SetForegroundServiceMessage(aboutMerchant = aboutMerchant)

    // Both the bound flag and the messenger must be present. If either is missing, the function
    // returns BindingError without sending, persisting or unbinding.
    if (!mIsKernelServiceBound || mKernelMessenger == null) {
        return SetForegroundServiceResponseMessage(
            ConnectorStatus.BindingError.code,
            "Service is not currently bound"
        )
    }

    // Response received from the kernel service
    val foregroundServiceResponseMessage: SetForegroundServiceResponseMessage =
        sendExitForegroundServiceRequestAndWait(request)

    // NotActive counts as success, so the stored flag becomes false both when the kernel has just
    // exited and when it was never in foreground. Any other status leaves the stored value
    // untouched.
    if (foregroundServiceResponseMessage.statusCode == ForegroundServiceStatus.ForegroundServiceExited.code ||
        foregroundServiceResponseMessage.statusCode == ForegroundServiceStatus.ForegroundServiceNotActive.code
    ) {
        // The flag is stored as the string "false", not as a boolean.
        Preferences.getInstance(context)
            .putString(
                "FOREGROUND_SERVICE_ENABLED", false.toString()
            )
        ConnectorLog.v("SDK_CONNECTOR", "setForegroundService :: persisted foreground state = false")
    }
    // Unbind the kernel service from the Connector SDK
    unbindKernelService(context)
    // The kernel's response, failure statuses included, is returned unchanged after the unbind.
    return foregroundServiceResponseMessage
}
