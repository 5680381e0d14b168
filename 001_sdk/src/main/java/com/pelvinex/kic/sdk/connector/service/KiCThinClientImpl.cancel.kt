package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.connector.data.KiCSdkException

/**
 * Throws instead of returning a failure response when the kernel service cannot be bound.
 */
@Throws(KiCSdkException::class)
suspend fun checkEligibility(context: Context): Map<String, Set<Int>> {
  // bind to the Kic Kernel service
  if (mIsKernelServiceBound || doBindService(context)) {
    return checkEligibilityAndWait(context)
  }

  throw KiCSdkException(getFailureReasonCode().toString())
}
