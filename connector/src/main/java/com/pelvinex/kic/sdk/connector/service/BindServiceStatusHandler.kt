package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Receives the bind result. On success the caller's wait resumes only after messengerInitialized
 * completes and the screen-state receiver is registered.
 */
internal class BindServiceStatusHandler(
    private val continuation: CancellableContinuation<Boolean>,
    private val applicationContext: Context
) : (Boolean) -> Unit {

    override fun invoke(status: Boolean) {
        ConnectorLog.v(SDK_CONNECTOR,"bindServiceAndWait :: KernelServiceConnection :: status = "+status+" on Thread "+ Thread.currentThread().name)

        if(status && continuation.isActive) {
            // bind success
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Wait for messenger asynchronously before resuming main continuation
                    KiCThinClientImpl.messengerInitialized?.await()

                    // Register broadcast receiver
                    KiCThinClientImpl.registerScreenStateBroadcastReceiver(applicationContext)

                    // Resume the main continuation only after messenger is initialized
                    continuation.resume(status)
                } catch (e: Exception) {
                    ConnectorLog.e(SDK_CONNECTOR, "bindServiceAndWait :: Error waiting for messenger: ${e.message}")
                    // Cancelling messengerInitialized also ends up here. The isActive check avoids
                    // resuming a continuation that has already finished.
                    if (continuation.isActive) {
                        continuation.resumeWithException(e)
                    }
                }
            }
        }

        // A failed bind unregisters the screen-state receiver and ends a wait that is still active.
        if(!status) {
            // bind failure
            KiCThinClientImpl.unregisterScreenStateBroadcastReceiver(applicationContext)
            if (continuation.isActive) continuation.resume(false)
        }

        ConnectorLog.v(SDK_CONNECTOR,"bindServiceAndWait::KernelServiceConnection ::status  " + status)
        KiCThinClientImpl.printCurrentTime("doBindService end")
    }
}
