package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process

import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.EnrolledMessage
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.connector.data.EnrollmentConfig

/**
 * Builds an [EnrolledMessage] from [config], binds to the kernel service if it is not bound yet,
 * and then authenticates the device with the kernel.
 *
 * @param config The [EnrollmentConfig] to build the [EnrolledMessage] from.
 * @param context The [Context] used to bind to the kernel service.
 * @return The [EnrolledResponseMessage] from the kernel, or one carrying the failure reason code
 *         if binding to the kernel service fails.
 */
internal suspend fun enrollDevice(
    config: EnrollmentConfig,
    context: Context
): EnrolledResponseMessage {

    // The process id and package name identify the calling app to the kernel, and vacDeviceId
    // travels in the merchant data field.
    val enrolledMessage = EnrolledMessage(
        deviceKey = config.deviceAuthPubKID,
        xViaHint = config.xViaHint,
        xRandomValue = config.xRandomValue,
        aboutMerchant = AboutMerchant(
            id = Process.myPid(),
            name = context.packageName,
            event = "Start",
            data = config.vacDeviceId,
            timestamp = timestamp,
            tcVersion = "24.08.03"
        ),
        extras = config.extras
    )


    // When the kernel service is already bound, authentication goes straight through without
    // binding again.
    return if (mIsKernelServiceBound) {
        authenticateDeviceAndWait(enrolledMessage)
    } else {
        // A false result means binding failed.
        val isBound = doBindService(context)
        if (!isBound) {

            // Binding failed, so no request reaches the kernel; the response carries
            // failureReasonCode in place of a kernel reply.
            EnrolledResponseMessage(
                statusCode = failureReasonCode
            )

        } else {
            authenticateDeviceAndWait(enrolledMessage)
        }
    }
}
