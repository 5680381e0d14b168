/*
 * Requests the kernel service's SDK version on the IO dispatcher. It sends at once when the
 * service is already bound and binds first otherwise. A failed bind is reported as a response that
 * holds an empty version string and the BindingError status code.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Process
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionRequestMessage
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KiCThinClientImpl.getKiCSdkVersionRequest(context: Context)
    : KiCSdkVersionResponseMessage = withContext(Dispatchers.IO) {
  // The request carries the calling process ID, the package name, a "Start" state, a timestamp and
  // a fixed SDK version string.
  val kiCSDKVersionRequestMessage = KiCSdkVersionRequestMessage(
    aboutMerchant = AboutMerchant(
      pid = Process.myPid(),
      packageName = context.packageName,
      state = "Start",
      timestamp = timestamp,
      sdkVersion = "25.06.00"
    )
  )

  // A bind from an earlier call is reused, so doBindService runs only when no bind is recorded.
  if (mIsKernelServiceBound)
    return@withContext sendKiCSdkVersionRequestAndWait(kiCSDKVersionRequestMessage)

  //Bind the KiC Service
  return@withContext if (doBindService(context)) sendKiCSdkVersionRequestAndWait(
    kiCSDKVersionRequestMessage
  )
  else KiCSdkVersionResponseMessage(
    kicSdkVersion = "",
    statusCode = ConnectorStatus.BindingError.code
  )
}
