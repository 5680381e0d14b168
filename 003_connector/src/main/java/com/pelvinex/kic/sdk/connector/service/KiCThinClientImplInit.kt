/*
 * Builds an initialize message from the merchant configuration and the calling process, then sends
 * it to the kernel service. If no binding is recorded yet, it binds to the service first. The
 * result is whatever initializeAndWait returns, or, if binding fails, a response that carries only
 * the failure reason code.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.InitializeMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.connector.data.MerchantConfig

internal suspend fun initializeOrBind(
    context: Context,
    config: MerchantConfig,
): InitializeResponseMessage {
    // Runs before KiCThinClientImpl.timestamp is read into the AboutMerchant built below.
    KiCThinClientImpl.setAppFirstInstallTimestamp(context)

    val serverBaseUrl = config.serverBaseUrl
    val serverNamespace = config.serverNameSpace
    val isoCountry = config.isoCountry
    val isoLanguage = config.isoLanguage
    val serverEncPub = config.serverEncPub
    val serverAuthPub = config.serverAuthPub

    val pid = Process.myPid()
    val appId = context.packageName

    val initMessage = InitializeMessage(
        serverBaseUrl,
        serverNamespace,
        isoCountry,
        isoLanguage,
        serverEncPub,
        serverAuthPub,
        AboutMerchant(pid, appId, "Start", timestamp = KiCThinClientImpl.timestamp, sdkVersion = "25.06.00"),
        config.extras,
    )

    return if (KiCThinClientImpl.mIsKernelServiceBound) {
        KiCThinClientImpl.initializeAndWait(initMessage)
    } else {
        val isBound = KiCThinClientImpl.doBindService(context)
        if (isBound) {
            KiCThinClientImpl.initializeAndWait(initMessage)
        } else {
            // When binding fails, nothing is sent, and failureReasonCode is turned into text so
            // the caller receives it as errorMessage.
            InitializeResponseMessage(
                errorMessage = KiCThinClientImpl.failureReasonCode.toString(),
            )
        }
    }
}
