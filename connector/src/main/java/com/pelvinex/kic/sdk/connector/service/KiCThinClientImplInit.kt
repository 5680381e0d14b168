/*
 * Records the app's first-install timestamp, then packs the merchant's server base URL, namespace,
 * ISO country and language, server public keys, optional extras and caller identity into an
 * initialize message, and suspends until the kernel service answers. If the service is not yet
 * bound, it is bound first. A failed bind returns a response whose errorMessage holds the failure
 * reason code as text.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.InitializeMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.connector.data.MerchantConfig

internal suspend fun initTask(
    context: Context,
    merchantConfig: MerchantConfig
): InitializeResponseMessage {
    KiCThinClientImpl.setAppFirstInstallTimestamp(context)

    with(merchantConfig) {
        val initializeMessage = InitializeMessage(
            serverBaseUrl,
            serverNameSpace,
            isoCountry,
            isoLanguage,
            serverEncPub,
            serverAuthPub,
            AboutMerchant(
                Process.myPid(),
                context.packageName,
                "Start",
                timestamp = KiCThinClientImpl.timestamp,
                sdkVersion = "25.06.20"
            ),
            extras?.toMutableMap()
        )

        return if (KiCThinClientImpl.mIsKernelServiceBound) {
            KiCThinClientImpl.initializeAndWait(initializeMessage)
        } else {
            val bindStatus = KiCThinClientImpl.doBindService(context)

            if (!bindStatus) {
                InitializeResponseMessage(errorMessage = KiCThinClientImpl.getFailureReasonCode().toString())
            } else {
                KiCThinClientImpl.initializeAndWait(initializeMessage)
            }
        }
    }
}
