/*
 * Watches an activity's configuration changes and, once the configuration's text reports
 * split-screen or multi-window mode, stops watching and pushes a failure with the
 * window-focus-changed status into the transaction response channel. The send runs in a coroutine
 * on the given scope because this callback cannot suspend.
 */
package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.content.ComponentCallbacks
import android.content.res.Configuration
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

class SplitScreenConfigCallback(
        private val activity: Activity,
        private val coroutineScope: CoroutineScope,
        private val channelFlow: ProducerScope<TransactionResponseMessage>,
): ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Detection matches substrings of Configuration.toString(), so it depends on that text
        // format; either mode leads to the same failure.
        if (newConfig.toString().contains("mWindowingMode=split-screen")
                || newConfig.toString().contains("mWindowingMode=multi-window")) {
            ConnectorLog.v(
                    "SDK_CONNECTOR",
                    "Recognized split screen mode"
            )
            // Unregistering first means this callback reports the failure at most once, even if
            // later changes still show split screen.
            activity.unregisterComponentCallbacks(this)
            coroutineScope.launch {
                channelFlow.send(
                        TransactionResponseMessage(
                                action = TransactionActionStatus.OnFailure.toString(),
                                statusCode = TransactionStatus.TransactionWindowFocusChanged.code
                        )
                )
            }
        }
    }

    override fun onLowMemory() {
        // Do Nothing
    }
}
