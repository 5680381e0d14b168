package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

/**
 * This class checks for backward compatibility of the IPC Message received.
 *
 * If version check is failed, then it logs the resolved status code.
 */
object ButtonPropertiesVersionHandler : (KiCSdkVersionResponseMessage?) -> Unit {

    override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
        // A null version reply resolves to the connector parse error code.
        val reasonCode = kicSdkVersionResponseMessage.resolveStatusOrTo(ConnectorStatus.ConnectorParseError.code)
        ConnectorLog.v("SDK_CONNECTOR", "setButtonProperties :: Version check failed: $reasonCode")
    }
}
