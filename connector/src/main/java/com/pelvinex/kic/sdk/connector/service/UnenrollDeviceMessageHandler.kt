/*
 * Hands a kernel reply to a suspended unenroll call. This Handler runs on the given looper, parses
 * the message's data bundle into an UnenrollDeviceResponseMessage and resumes the waiting
 * continuation with it.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.pelvinex.kic.sdk.common.ipc.UnenrollDeviceResponseMessage
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class UnenrollDeviceMessageHandler(
    private val continuation: CancellableContinuation<UnenrollDeviceResponseMessage>,
    looper: Looper
) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        val kernelMsgBundle = msg.data

        ConnectorLog.v(
            ConnectorLog.LOG_TAG,
            "unenrollDeviceAndWait :: Received message"
        )

        // Only the first message resumes the continuation. Once it has resumed or been cancelled,
        // isActive is false and later messages are only logged, since resuming a second time would
        // throw.
        if (continuation.isActive) {
            val unenrollDeviceResponseMessage =
                KernelMessageParser.parseUnenrollDeviceResponseMessage(kernelMsgBundle!!)
            continuation.resume(unenrollDeviceResponseMessage)
        } else {
            ConnectorLog.e(ConnectorLog.LOG_TAG, "unenrollDeviceAndWait :: continuation already resumed")
        }
    }
}
