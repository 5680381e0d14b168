/*
 * A ServiceConnection that stores a Messenger for the kernel binder in KiCThinClientImpl on
 * connect, then reports true to the shared status callback and to its own. On disconnect it
 * reports false to both and runs any registered ongoing-transaction hook.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger

class KernelServiceConnectionListener(val onKernelConnectionReceived: (Boolean) -> Unit) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // The Messenger is stored before either callback runs.
        KiCThinClientImpl.mKernelMessenger = Messenger(service)
        KiCThinClientImpl.mKernelConnectionStatus.invoke(true)
        onKernelConnectionReceived(true)
        }

    override fun onServiceDisconnected(name: ComponentName?) {
        onKernelConnectionReceived(false)
        KiCThinClientImpl.mKernelConnectionStatus.invoke(false)
        // The safe call skips this step when no transaction hook is set.
        KiCThinClientImpl.onServiceDisconnectedForOngoingTransaction?.invoke()
    }
}
