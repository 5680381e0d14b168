package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.connector.data.KiCSdkException

/**
 * Bind failure throws KiCSdkException whose message is the failure reason code as text. Callers
 * parse one format for bind and eligibility errors.
 */
suspend fun getKiCEligibility(context: Context): Map<String, Set<Int>> {
    // 1. Check for Service Connectivity
    return if (KiCThinClientImpl.mIsKernelServiceBound) {
        // if - service already bound -> get eligibility
        KiCThinClientImpl.checkEligibilityAndWait(context)
    } else {
        // else - bind to service -> get eligibility
        val bindStatus = KiCThinClientImpl.doBindService(context)

        if (bindStatus) {
            return KiCThinClientImpl.checkEligibilityAndWait(context)
        } else {
            // bind failed -> throw with the failure reason code
            throw KiCSdkException(KiCThinClientImpl.getFailureReasonCode().toString())
        }
    }
}
