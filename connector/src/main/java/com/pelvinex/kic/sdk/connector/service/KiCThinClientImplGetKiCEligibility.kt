/*
 * Fetches eligibility as a map of string keys to integer sets, binding first if needed. Unlike the
 * other requests, a failed bind throws KiCSdkException with the failure reason code as its text.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KiCThinClientImpl.getKiCEligibilityRequest(context: Context):
    Map<String, Set<Int>> = withContext(Dispatchers.IO) {
  if (mIsKernelServiceBound)
    return@withContext checkEligibilityAndWait(context = context)

  return@withContext if (doBindService(context))
    checkEligibilityAndWait(context = context)
  else
    throw KiCSdkException(getFailureReasonCode().toString())
}
