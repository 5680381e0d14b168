/*
 * Parses a kernel reply bundle carrying SDK version information and resumes a coroutine waiting
 * for it. The waiting caller always receives a non-null KiCSdkVersionResponseMessage, because an
 * unparseable bundle is replaced with a parse-error result.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

private const val TAG = "SDK_CONNECTOR"

internal class VersionResponseBundleHandler(
    private val continuation: CancellableContinuation<KiCSdkVersionResponseMessage>
) : (Bundle) -> Unit {
    override fun invoke(kiCSdkVersionResponseMessageBundle: Bundle) {
        ConnectorLog.v(
            TAG,
            "sendKiCSDKVersionRequestAndWait :: Received kiCSdkVersionResponseMessageBundle"
        )
        // This guards against resuming twice, which would throw. A late reply, or one arriving
        // after cancellation, is logged and dropped.
        if (continuation.isActive) {
            // When parsing returns null, the substitute message carries ConnectorParseError's code
            // and an empty string as its second argument.
            continuation.resume(
                KernelMessageParser.parseKiCSdkVersionResponseMessage(kiCSdkVersionResponseMessageBundle)
                    ?: KiCSdkVersionResponseMessage(ConnectorStatus.ConnectorParseError.code, "")
            )
        } else {
            ConnectorLog.e(
                TAG,
                "sendKiCSdkVersionRequestAndWait :: continuation already resumed"
            )
        }
    }
}
