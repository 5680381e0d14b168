/*
 * Success callback for the SDK version request. It logs that the bundle arrived, parses the
 * kernel's bundle and resumes the waiting coroutine with the result. A bundle the parser cannot
 * read does not raise here. The coroutine gets a message carrying ConnectorParseError's code
 * instead, the same code KiCSdkVersionErrorHandler uses as its fallback.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class KiCSdkVersionResponseHandler(
    private val continuation: Continuation<KiCSdkVersionResponseMessage>
) : (Bundle) -> Unit {
    override fun invoke(kiCSdkVersionResponseMessageBundle: Bundle) {
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "sendKiCSDKVersionRequestAndWait :: Received kiCSdkVersionResponseMessageBundle"
        )
        // The elvis operator replaces a null parse result, so the coroutine resumes with a
        // non-null message.
        val kiCSdkVersionResponseMessage =
            KernelMessageParser.parseKiCSdkVersionResponseMessage(kiCSdkVersionResponseMessageBundle)
                ?: KiCSdkVersionResponseMessage(
                    // Default message when the bundle can't be parsed
                    statusCode = ConnectorStatus.ConnectorParseError.code
                )
        continuation.resume(kiCSdkVersionResponseMessage)
    }
}
