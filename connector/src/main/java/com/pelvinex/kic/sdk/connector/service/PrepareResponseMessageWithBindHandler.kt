/*
 * Does the same work as PrepareResponseMessageHandler: each Handler message bundle is parsed into
 * a PrepareResponseMessage and pushed into the producer scope of a coroutine channel flow.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.pelvinex.kic.sdk.common.ipc.PrepareResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

internal class PrepareResponseMessageWithBindHandler(
    private val channelFlowScope: ProducerScope<PrepareResponseMessage>,
    looper: Looper
) : Handler(looper) {


    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        val prepareResponseBundle = msg.data
        ConnectorLog.v("SDK_CONNECTOR", "prepareResponseMessageHandler :: Received message")
        // When parsing returns null, a response carrying the ConnectorParseError code is sent
        // instead, so every handled message yields exactly one item.
        val prepareResponseMessage =
            KernelMessageParser.parsePrepareResponseMessage(prepareResponseBundle!!)
                ?: PrepareResponseMessage(ConnectorStatus.ConnectorParseError.code)
        // send suspends, so each message is sent from its own IO coroutine rather than on the
        // looper thread. Because the launches are separate, delivery order across messages is not
        // guaranteed.
        CoroutineScope(Dispatchers.IO).launch {
            channelFlowScope.send(prepareResponseMessage)
        }
    }
}
