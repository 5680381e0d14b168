/*
 * Handles connect and disconnect notifications for the kernel service connection. It completes the
 * bind wait on connect and registers or unregisters the screen-state broadcast receiver.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Service connect/disconnect notification handler
 */
class BindStatusHandler(
    private val continuation: CancellableContinuation<Boolean>,
    private val applicationContext: Context
) : (Boolean) -> Unit {

    override fun invoke(status: Boolean) {
        ConnectorLog.v("SDK_CONNECTOR", "bindServiceAndWait :: KernelServiceConnection :: status = $status on Thread ${Thread.currentThread().name}")
        // The receiver is registered before resuming. Once the continuation has completed, later
        // true notifications neither register again nor resume, since resuming twice would throw.
        if (status && continuation.isActive) {
            KiCThinClientImpl.registerScreenStateBroadcastReceiver(applicationContext)
            continuation.resume(status)
        }

        // A false status only unregisters the receiver; it does not resume the continuation.
        if (!status) KiCThinClientImpl.unregisterScreenStateBroadcastReceiver(applicationContext)
    }
}
