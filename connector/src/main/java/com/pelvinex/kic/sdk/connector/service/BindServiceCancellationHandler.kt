/*
 * Cleans up after a bind-service wait is cancelled. Invoked with the cancellation cause, it
 * cancels the shared messengerInitialized object and unbinds the shared kernel service connection.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class BindServiceCancellationHandler(
    private val applicationContext: Context,
    private val continuation: CancellableContinuation<Boolean>
) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        try {
            ConnectorLog.e(SDK_CONNECTOR,"bindServiceAndWait:: Invoking Cancellation")
            KiCThinClientImpl.messengerInitialized?.cancel()
            applicationContext.unbindService(KiCThinClientImpl.mKernelServiceConnection) // cancellation causes unbinding of service.
        } catch (e: IllegalArgumentException) {
            ConnectorLog.e(SDK_CONNECTOR,"bindServiceAndWait:: Unbinding the service")
            if (continuation.isActive) {
                continuation.resumeWithException(e)
            }
        }
    }

}
