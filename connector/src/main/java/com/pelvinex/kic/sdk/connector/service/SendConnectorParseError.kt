/*
 * Extension on ProducerScope that emits a TransactionResponseMessage with a status code resolved
 * from a version response that may be null.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<TransactionResponseMessage>.sendConnectorParseError(
    kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?
) {
    // ConnectorParseError is the fallback. The message sets only statusCode and leaves action at
    // its constructor default. send suspends until the channel accepts the message.
    val statusCode =
        kicSdkVersionResponseMessage.resolveStatusOrTo(ConnectorStatus.ConnectorParseError.code)
    // Send status code
    send(
        TransactionResponseMessage(
            statusCode = statusCode
        )
    )
}
