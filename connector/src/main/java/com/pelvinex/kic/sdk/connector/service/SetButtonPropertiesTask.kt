package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

/**
 * The kernel's answer to SET_BUTTON_PROPERTIES carries nothing to act on; it is only logged.
 */
internal fun setButtonPropertiesTask() {
    // The thread name is logged so it is visible which thread delivered the response.
    ConnectorLog.v(SDK_CONNECTOR, "setButtonProperties :: Response received on ::  ${Thread.currentThread().name}")
}
