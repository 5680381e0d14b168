/*
 * Logs the start-up failure status derived from a version response that may be null; it changes no
 * state and never sets mIsStartUpSdkCalled.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

internal object StartUpSdkVersionHandler : (KiCSdkVersionResponseMessage?) -> Unit {
    override fun invoke(kiCSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
        // ConnectorParseError is the fallback code handed to resolveStatusOrTo.
        val status = kiCSdkVersionResponseMessage.resolveStatusOrTo(
            ConnectorStatus.ConnectorParseError.code
        )
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "startUpSdk Failed with status: $status",
        )
    }
}
