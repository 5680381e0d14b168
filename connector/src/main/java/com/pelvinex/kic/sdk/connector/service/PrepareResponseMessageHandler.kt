/*
 * Bridges Android Handler messages into a coroutine channel flow. Each message's data bundle is
 * parsed into a PrepareResponseMessage and sent to the producer scope given at construction.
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

internal class PrepareResponseMessageHandler(
    private val channelFlowScope: ProducerScope<PrepareResponseMessage>,
    looper: Looper
) : Handler(looper) {


    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        val prepareResponseBundle = msg.data
        ConnectorLog.v("SDK_CONNECTOR", "prepareResponseMessageHandler :: Received message")
        // A null parse result is not dropped. It becomes a response carrying the
        // ConnectorParseError code, so the collector always receives one item per handled message.
        val prepareResponseMessage =
            KernelMessageParser.parsePrepareResponseMessage(prepareResponseBundle!!)
                ?: PrepareResponseMessage(ConnectorStatus.ConnectorParseError.code)
        // send suspends, so it runs in a fresh IO coroutine and the looper thread is not blocked.
        // Separate launches do not guarantee that consecutive messages arrive in order.
        CoroutineScope(Dispatchers.IO).launch {
            channelFlowScope.send(prepareResponseMessage)
        }
    }
}
