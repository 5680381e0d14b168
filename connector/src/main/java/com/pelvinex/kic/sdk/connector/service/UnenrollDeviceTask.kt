/*
 * Unenrolls a device by its id through KiCThinClientImpl and waits for the kernel's reply, binding
 * to the kernel service first if it is not already bound.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.common.ipc.UnenrollDeviceResponseMessage

internal class UnenrollDeviceTask(
    private val context: Context,
    private val vacDeviceId: String
) {
    suspend fun run(): UnenrollDeviceResponseMessage {
        return if (KiCThinClientImpl.mIsKernelServiceBound) {
            KiCThinClientImpl.unenrollDeviceAndWait(context, vacDeviceId)
        } else {
            val bindStatus = KiCThinClientImpl.doBindService(context)
            // A failed bind does not throw; the caller gets a response built from the client's
            // failure reason code instead.
            if (!bindStatus) {
                val reasonCode = KiCThinClientImpl.getFailureReasonCode()
                UnenrollDeviceResponseMessage(reasonCode)
            } else {
                KiCThinClientImpl.unenrollDeviceAndWait(context, vacDeviceId)
            }
        }
    }
}
