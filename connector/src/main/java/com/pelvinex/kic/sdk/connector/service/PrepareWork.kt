package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.Looper
import android.os.RemoteException
import com.pelvinex.kic.sdk.common.ipc.PrepareResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.channels.ProducerScope

/**
 * Runs the kernel prepare work, binding the kernel service first when it is not bound yet.
 *
 * The actual prepare flow is driven internally by [KiCThinClientImpl], and the
 * outcome is emitted to the provided [ProducerScope].
 *
 * @param context Context used for service binding.
 * @param channelFlow Flow scope to send the prepare response message.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun prepareWork(
    context: Context,
    channelFlow: ProducerScope<PrepareResponseMessage>
) {
    // Only RemoteException is caught here; any other exception propagates to the caller and no
    // response is sent to the flow.
    try {
        ConnectorLog.v("SDK_CONNECTOR", "prepare :: ${Thread.currentThread().name} ")
        // Both the bound flag and a non-null messenger are required; if either is missing the
        // service is bound again before sending.
        if (KiCThinClientImpl.mIsKernelServiceBound && KiCThinClientImpl.mKernelMessenger != null) {
            try {
                val appLooper = Looper.getMainLooper()
                // Responses are handled on the main looper, so the handler callbacks never run on
                // the IO thread that called this.
                val responseHandler = PrepareResponseMessageHandler(channelFlow, appLooper)
                KiCThinClientImpl.sendPrepareMessage(context, responseHandler)
            } catch (ex: RemoteException) {
                val errorCode = KiCThinClientImpl.getFailureReasonCode()
                val errorMessage = "Failed to send prepare message"
                ConnectorLog.e(
                    "SDK_CONNECTOR",
                    "Prepare :: Exception :: Reason Code : " +
                        "$errorCode Message : $errorMessage}"
                )
                // On a send failure the flow still gets exactly one message carrying the failure
                // reason code, so collectors are not left waiting.
                channelFlow.send(PrepareResponseMessage(errorCode))
                ex.printStackTrace()
            }
        } else {
            // A fresh bind uses its own handler class, which handles the response the same way as
            // the one on the already-bound path.
            val bindResult = KiCThinClientImpl.doBindService(context)
            if (bindResult) {
                try {
                    val appLooper = Looper.getMainLooper()
                    val responseHandler = PrepareResponseMessageWithBindHandler(channelFlow, appLooper)
                    KiCThinClientImpl.sendPrepareMessage(context, responseHandler)
                } catch (ex: RemoteException) {
                    val errorCode = KiCThinClientImpl.getFailureReasonCode()
                    val errorMessage = "Failed to send prepare message"
                    ConnectorLog.e(
                        "SDK_CONNECTOR",
                        "Prepare :: Exception :: Reason Code : " +
                            "$errorCode Message : $errorMessage}"
                    )
                    channelFlow.send(PrepareResponseMessage(errorCode))
                    ex.printStackTrace()
                }
            } else {
                // When binding fails nothing is sent to the kernel; the flow receives only the
                // binding error code.
                channelFlow.send(PrepareResponseMessage(ConnectorStatus.BindingError.code))
            }
        }
    } catch (ex: RemoteException) {
        // Fallback for a RemoteException raised outside the inner blocks, such as during binding;
        // it reports the failure reason code.
        val errorCode = KiCThinClientImpl.getFailureReasonCode()
        val errorTitle = "prepare :: Exception"
        val errorMessage = "Failed to prepare message"
        ConnectorLog.e(
            "SDK_CONNECTOR",
            "$errorTitle :: Reason Code : $errorCode Message : $errorMessage}"
        )
        channelFlow.send(PrepareResponseMessage(errorCode))
        ex.printStackTrace()
    }
}
