package com.pelvinex.kic.sdk.connector.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

/**
 * This class has the callbacks to understand the service connection state.
 * The objects and methods are used when we get a callback from the
 * bindService(Intent , ServiceConnection, int)
 */
@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown")
class KernelServiceConnection(private val onKernelConnectionReceived: (isKernelServiceConnected: Boolean) -> Unit) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        ConnectorLog.v("SDK_CONNECTOR", "onServiceConnected :: ${Thread.currentThread().name}")
        // Messenger used to send messages to the kernel service
        KiCThinClientImpl.mKernelMessenger = Messenger(service)
        // The messenger is assigned before the status and the caller's callback are updated, so
        // both already find it set.
        KiCThinClientImpl.mKernelConnectionStatus(true)
        onKernelConnectionReceived.invoke(true)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "onServiceDisconnected :: ${Thread.currentThread().name}"
        )
        // On disconnect the caller's callback runs before the shared status is cleared, the
        // reverse of the connect order.
        onKernelConnectionReceived.invoke(false)
        KiCThinClientImpl.mKernelConnectionStatus(false)
        // The callback is skipped when it has not been set yet
        val onDisconnected = try {
            KiCThinClientImpl.onServiceDisconnectedForOngoingTransaction
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        // This runs after the status is cleared, so the callback already sees the service as
        // unbound.
        onDisconnected?.invoke()
    }
}
