/*
 * Connects the Kernel Service binder to the shared state in KiCThinClientImpl and reports binding
 * changes to a callback. On connect, the binder is wrapped in a Messenger and stored, then waiters
 * on messengerInitialized are released. On disconnect, work moves to the main thread. It unbinds,
 * reports false, and notifies any transaction still in flight.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Service connection to handle binding and unbinding of the Kernel Service.
 *
 * @property onKernelConnectionReceived Callback to be invoked when the connection status to the Kernel Service changes.
 */
internal class KernelServiceConnection(
    private val onKernelConnectionReceived: ((Boolean) -> Unit),
    private val appContext: Context,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "onServiceConnected :: " + Thread.currentThread().name
        )
        // The messenger is stored before messengerInitialized completes, so released waiters find
        // it set. If messengerInitialized is null, nothing is waiting.
        KiCThinClientImpl.mKernelMessenger = Messenger(service)
        KiCThinClientImpl.messengerInitialized?.complete(Unit)
        KiCThinClientImpl.mKernelConnectionStatus(true)
        onKernelConnectionReceived(true)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // The disconnect steps run later on the main dispatcher, not inside this callback.
        CoroutineScope(Dispatchers.Main).launch {
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "onServiceDisconnected :: " + Thread.currentThread().name
            )
            KiCThinClientImpl.unbindKernelService(appContext)
            onKernelConnectionReceived(false)
            KiCThinClientImpl.mKernelConnectionStatus(false)
            // The transaction callback runs only when one is registered and hasOngoingTransaction
            // is true.
            KiCThinClientImpl.onServiceDisconnectedForOngoingTransaction?.let { onServiceDisconnected ->
                if(KiCThinClientImpl.hasOngoingTransaction){
                    onServiceDisconnected()
                }
            }
        }
    }
}
