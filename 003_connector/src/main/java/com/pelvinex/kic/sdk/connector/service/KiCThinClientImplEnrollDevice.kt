/*
 * Builds an enrollment message from the given config, the calling process ID, the package name and
 * a timestamp, then sends it to the kernel service on the IO dispatcher. If the service is already
 * bound, the message goes out at once. Otherwise the function binds first. If binding fails, it
 * returns a response built only from the failure reason code.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.EnrolledMessage
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.connector.data.EnrollmentConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KiCThinClientImpl.enrollDeviceRequest(
  enrollmentConfig: EnrollmentConfig,
  context: Context
): EnrolledResponseMessage = withContext(Dispatchers.IO) {

  // The message is built before the binding check, so both send paths carry the same content and
  // the same timestamp value.
  val enrolledMessage = EnrolledMessage(
    deviceAuthPubKID = enrollmentConfig.deviceAuthPubKID,
    xViaHint = enrollmentConfig.xViaHint,
    xRandomValue = enrollmentConfig.xRandomValue,
    aboutMerchant = AboutMerchant(
      PID = Process.myPid(),
      UID = context.packageName,
      MessageType = "Start",
      DeviceId = enrollmentConfig.vacDeviceId,
      MessageTimeStamp = timestamp,
      ProdVersion = "25.06.00"
    ),
    extras = enrollmentConfig.extras
  )

  if (mIsKernelServiceBound)
    return@withContext authenticateDeviceAndWait(
      enrolledMessage = enrolledMessage
    )

  // When the bind fails, nothing is sent and the caller receives failureReasonCode in place of a
  // kernel reply.
  return@withContext if (doBindService(context))
    authenticateDeviceAndWait(
      enrolledMessage = enrolledMessage
    )
  else
    return@withContext EnrolledResponseMessage(
      reasonCode = failureReasonCode
    )
}
