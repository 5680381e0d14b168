package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process

import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.InitializeMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.connector.data.MerchantConfig

/**
 * Initializes the kernel with an [InitializeMessage] built from [config].
 *
 * This function first sets the application's first install timestamp. It then attempts to bind
 * to the kernel service if it's not already bound. If the kernel is already bound, it proceeds with initialization.
 *
 * @param context The [Context] used to bind to the kernel service.
 * @param config The [MerchantConfig] to build the [InitializeMessage] from.
 * @return The [InitializeResponseMessage] from the kernel, or one carrying the failure reason code
 *         if binding to the kernel service fails.
 */
internal suspend fun initializeKernel(
    context: Context,
    config: MerchantConfig
): InitializeResponseMessage {
    // The install timestamp is set before anything else, so it is recorded even when binding later
    // fails.
    setAppFirstInstallTimestamp(context)

    // This merchant record carries no data field, unlike the enrollment message; tcVersion matches
    // the one sent during enrollment.
    val initializeMessage = InitializeMessage(
        url = config.serverBaseUrl,
        namespace = config.serverNameSpace,
        isoCountry = config.isoCountry,
        isoLanguage = config.isoLanguage,
        serverEncryptionPublicKey = config.serverEncPub,
        serverAuthenticationPublicKey = config.serverAuthPub,
        aboutMerchant = AboutMerchant(
            id = Process.myPid(),
            name = context.packageName,
            event = "Start",
            timestamp = timestamp,
            tcVersion = "24.08.03"
        ),
        extra = config.extras
    )

    // An already bound service skips doBindService and initialization starts at once.
    return if (mIsKernelServiceBound) {
        initializeAndWait(initializeMessage)
    } else {
        val isBound = doBindService(context)
        // A false return means binding failed; the status code here is a String, so the numeric
        // failure reason is converted with toString.
        if (!isBound) {
            InitializeResponseMessage(
                statusCode = failureReasonCode.toString()
            )

        } else {
            // Binding succeeded, so the initialization request is sent and this waits for the
            // kernel's reply.
            initializeAndWait(initializeMessage)
        }
    }
}
