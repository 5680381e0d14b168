/*
 * Parses the kernel's startup-SDK response bundle and sets mIsStartUpSdkCalled only when the
 * parsed message carries no status code. It then logs the latency since startupSDKStartingTime.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import android.util.Log
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import java.util.Calendar

internal fun KiCThinClientImpl.handleStartUpSdkResponse(startUpSdkResponseMessageBundle: Bundle) {
    ConnectorLog.v("SDK_CONNECTOR", "handleStartUpSdkMessage :: Received startUpSdkResponseMessageBundle")
    val startUpSdkResponseMessage = KernelMessageParser.parseStartUpSdkResponseMessage(startUpSdkResponseMessageBundle)
    // A non-null statusCode means failure. If parsing returns null, the safe call also yields
    // null, so the else branch still sets mIsStartUpSdkCalled.
    if (null != startUpSdkResponseMessage?.statusCode) {
        ConnectorLog.v("SDK_CONNECTOR", "startUpSdk Failed with status : ${startUpSdkResponseMessage?.statusCode}")
    } else {
        mIsStartUpSdkCalled = true
    }
    // Uses epoch milliseconds, which getTimeDiffInMillis compares with startupSDKStartingTime.
    val endTime: Long = Calendar.getInstance().timeInMillis
    Log.v(
        "Latency Connector",
        "Startup SDK Done in Connector SDK: " + getTimeDiffInMillis(startupSDKStartingTime, endTime)
    )
}
