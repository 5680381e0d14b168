/*
 * Records the app's first-install timestamp, then packs the server URL, namespace, ISO country and
 * language, both public keys, the caller's process details and the merchant extras into an
 * InitializeMessage. It sends that message through initializeAndWait, binding to the kernel
 * service first when no binding exists. On a failed bind it returns a response carrying
 * failureReasonCode as text, not a fixed status, so the reported reason depends on whatever that
 * field holds at that moment.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.InitializeMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.connector.data.MerchantConfig

@Suppress("LongMethod")
internal suspend fun KiCThinClientImpl.initTask(
    context: Context,
    merchantConfig: MerchantConfig
): InitializeResponseMessage {
    // This runs before any bind or send, so the timestamp is stored even when binding later fails.
    setAppFirstInstallTimestamp(context = context)
    val serverBaseUrl = merchantConfig.serverBaseUrl
    val serverNameSpace = merchantConfig.serverNameSpace
    val isoCountry = merchantConfig.isoCountry
    val isoLanguage = merchantConfig.isoLanguage
    val serverEncPub = merchantConfig.serverEncPub
    val serverAuthPub = merchantConfig.serverAuthPub
    // The fields are passed positionally, so their order here must match the InitializeMessage
    // constructor's parameter order.
    val request =
        InitializeMessage(
            serverBaseUrl,
            serverNameSpace,
            isoCountry,
            isoLanguage,
            serverEncPub,
            serverAuthPub,
            AboutMerchant(
                pid = Process.myPid(),
                packageName = context.packageName,
                senderString = "Start",
                timestamp = timestamp,
                sdkVersion = "25.06.10"
            ),
            merchantConfig.extras
        )
    if (mIsKernelServiceBound) {
        return initializeAndWait(initializeMessage = request)
    }
    // if kernel service is not connected
    val isBindSuccessful = doBindService(context)
    if (!isBindSuccessful) {
        // statusCode is a String here, hence the toString conversion of failureReasonCode.
        return InitializeResponseMessage(
            statusCode = failureReasonCode.toString()
        )
    }
    return initializeAndWait(initializeMessage = request)
}
