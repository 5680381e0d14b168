/*
 * Runs when the bind wait is cancelled and unbinds the kernel service connection held in
 * KiCThinClientImpl. An IllegalArgumentException from that unbind is passed to the continuation
 * only if it is still active.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

/**
 * Wait for the cancellation and propagate the cancellation
 * to cancel binding service
 */
class BindCancellationHandler(
    private val applicationContext: Context,
    private val continuation: CancellableContinuation<Boolean>
) : (Throwable?) -> Unit {

    override fun invoke(throwable: Throwable?) {
        try {
            ConnectorLog.e("SDK_CONNECTOR", "bindServiceAndWait:: Invoking Cancellation")
            // Android throws IllegalArgumentException when the connection is not currently bound,
            // which the catch below handles.
            applicationContext.unbindService(KiCThinClientImpl.mKernelServiceConnection)
        } catch (exception: IllegalArgumentException) {
            ConnectorLog.e("SDK_CONNECTOR", "bindServiceAndWait:: Unbinding the service")
            // The isActive guard avoids resuming a continuation that has already completed or been
            // cancelled.
            if (continuation.isActive) continuation.resumeWithException(exception)
        }
    }
}
