/*
 * Cancellation callback that unbinds the kernel service connection and ignores the cause it
 * receives. If unbinding throws IllegalArgumentException, the exception goes to the continuation.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class UnbindServiceOnCancel(private val context: Context, private val continuation: CancellableContinuation<Boolean>) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        try {
            // Throws if the connection was never set; unbinding an unregistered connection raises
            // IllegalArgumentException.
            context.unbindService(KiCThinClientImpl.mKernelServiceConnection)
        } catch (ex: IllegalArgumentException) {
            // The isActive check avoids resuming a continuation that has already completed or been
            // cancelled.
            if (continuation.isActive)
                continuation.resumeWithException(ex)
        }
    }
}
