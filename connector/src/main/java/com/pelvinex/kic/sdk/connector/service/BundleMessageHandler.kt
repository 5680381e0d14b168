/*
 * A Handler on the given Looper that passes the data Bundle of each delivered Message to a
 * callback, whatever its what code.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message

class BundleMessageHandler(
        private val onKernelMsgBundleReceived: (Bundle) -> Unit,
        looper: Looper
) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        val messageCode = msg.what
        val replyBundle = msg.data
        // The callback runs on the looper's thread.
        onKernelMsgBundleReceived(msg.data)
    }
}
