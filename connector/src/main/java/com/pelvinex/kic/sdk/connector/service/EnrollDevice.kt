/*
 * Builds an enrollment message from the config and this process's identity, then requests device
 * authentication, binding to the kernel service first if it is not bound. A failed bind throws
 * nothing; it returns a response holding only the failure code.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.EnrolledMessage
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.connector.data.EnrollmentConfig

suspend fun enrollDeviceAndAuthenticate(
    enrollmentConfig: EnrollmentConfig,
    context: Context
): EnrolledResponseMessage {
    // AboutMerchant carries this process id, the caller's package name, the fixed values "Start"
    // and "25.06.20", the device id and the client timestamp.
    val enrolledMessage = EnrolledMessage(
        enrollmentConfig.deviceAuthPubKID,
        enrollmentConfig.xViaHint,
        enrollmentConfig.xRandomValue,
        AboutMerchant(
            Process.myPid(), context.packageName, "Start", enrollmentConfig.vacDeviceId,
            KiCThinClientImpl.timestamp, "25.06.20"
        ),
        enrollmentConfig.extras
    )

    // This is set before any bind attempt below.
    KiCThinClientImpl.enrollDeviceStartTime = System.currentTimeMillis()
    KiCThinClientImpl.printCurrentTime("Enroll Device start time")

    return if (KiCThinClientImpl.mIsKernelServiceBound) {
        KiCThinClientImpl.authenticateDeviceAndWait(enrolledMessage)
    } else {
        // setup & connect to service
        val bindStatus = KiCThinClientImpl.doBindService(context)

        if (bindStatus) {
            KiCThinClientImpl.authenticateDeviceAndWait(enrolledMessage)
        } else {
            // return a response carrying only the bind failure reason code
            EnrolledResponseMessage(statusCode = KiCThinClientImpl.getFailureReasonCode())
        }
    }
}
