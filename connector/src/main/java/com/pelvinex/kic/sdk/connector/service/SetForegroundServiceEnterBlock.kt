package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process

import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.SetForegroundServiceMessage
import com.pelvinex.kic.sdk.common.ipc.SetForegroundServiceResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.ForegroundServiceStatus
import com.pelvinex.kic.sdk.connector.data.local.Preferences
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl.doBindService
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl.mIsKernelServiceBound
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl.mKernelMessenger
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl.sendEnterForegroundServiceRequestAndWait
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl.timestamp
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

/*
 * Request Kernel service to enter foreground
 */
internal suspend fun setForegroundServiceEnterBlock(context: Context): SetForegroundServiceResponseMessage {

    // Merchant info
    val aboutMerchant = AboutMerchant(Process.myPid(), context.packageName,
        "EnterForeground",
        timestamp = timestamp, sdkVersion = "25.06.20")

    // Create the request message
    val request = SetForegroundServiceMessage(aboutMerchant = aboutMerchant)

    // Response received from the kernel service
    var foregroundServiceResponseMessage: SetForegroundServiceResponseMessage

    // Bind to the kernel service if it isn't bound yet
    if (!mIsKernelServiceBound || mKernelMessenger == null) {
        // Try to bind to the kernel service
        val bindSuccess = doBindService(context)

        // Early return : Kernel service binding failed
        if (!bindSuccess) {
            // When binding fails, no request is sent and the persisted foreground flag is left
            // unchanged.
            return SetForegroundServiceResponseMessage(
                ConnectorStatus.BindingError.code,
                "Failed to bind to kernel service"
            )
        }

        // Kernel service is bound now. Send message
        foregroundServiceResponseMessage =
            sendEnterForegroundServiceRequestAndWait(request)

    } else {

        // Kernel service is already bound. Send message
        foregroundServiceResponseMessage =
            sendEnterForegroundServiceRequestAndWait(request)

    }

    // An already-active service also counts as success, so the flag reads true whenever the kernel
    // reports being in foreground. Any other status leaves the stored value as it was; it is not
    // reset to false.
    if (foregroundServiceResponseMessage.statusCode == ForegroundServiceStatus.ForegroundServiceEntered.code ||
        foregroundServiceResponseMessage.statusCode == ForegroundServiceStatus.ForegroundServiceAlreadyActive.code
    ) {
        // Stored as the string "true", not a boolean. The exit path writes "false" under the same
        // key.
        Preferences.getInstance(context)
            .putString(
                "FOREGROUND_SERVICE_ENABLED", true.toString()
            )
        ConnectorLog.v("SDK_CONNECTOR", "setForegroundService :: persisted foreground state = true")
    }
    // The kernel's response is returned as-is, so callers see non-success codes directly.
    return foregroundServiceResponseMessage
}
