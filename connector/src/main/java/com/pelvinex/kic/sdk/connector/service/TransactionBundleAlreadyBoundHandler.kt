package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.content.ComponentCallbacks
import android.os.Bundle
import android.util.Log

import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.OnProgressStatus
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

import java.util.Calendar

import kotlinx.coroutines.channels.ProducerScope

/**
 * Parses [transactionResponseMessageBundle] into a [TransactionResponseMessage] and emits it through [scope].
 *
 * If the parsed message carries status code [OnProgressStatus.PosStateMsg], the latency from transaction start
 * (service already bound) is logged.
 */
internal suspend fun transactionBundleAlreadyBoundHandler(
    transactionResponseMessageBundle: Bundle,
    activity: Activity,
    configCallback: ComponentCallbacks,
    scope: ProducerScope<TransactionResponseMessage>
) {
    // Unlike the class-based handlers, this suspends in the caller's coroutine, so bundles are
    // parsed and sent in call order.
    ConnectorLog.v("SDK_CONNECTOR", "startTransaction :: Received transactionResponseMessageBundle")

    // Parsing gets the activity and config callback as well as the bundle, so it runs before
    // anything is sent; a null result means nothing is emitted.
    val transactionResponseMessage: TransactionResponseMessage? =
        KiCThinClientImpl.handleTransactionResponseMessage(
            transactionResponseMessageBundle,
            activity,
            configCallback
        )

    // Runs before the null check, so a null result is logged as the text null, together with the
    // thread name.
    ConnectorLog.v(
        "SDK_CONNECTOR", "Transaction Response Parsed on :: " + " " +
                "${Thread.currentThread().name} ${transactionResponseMessage.toString()}")

    // A null message skips both the send and the latency log, so the collector gets no item for
    // this bundle.
    transactionResponseMessage?.let { transactionResponseMessage ->
        scope.send(transactionResponseMessage)
        // Only status code PosStateMsg gets extra handling; every other code is sent with no further work.
        when (transactionResponseMessage.statusCode) {

            OnProgressStatus.PosStateMsg.code -> {
                // These lines run after send returns, so any time spent waiting for the collector
                // is included in the logged latency.
                KiCThinClientImpl.printCurrentTime("StartTransaction: onProgress")
                // Latency runs from the shared transactionStartTime to now, labelled as the
                // already bound path.
                Log.v("Latency Connector", "Start Txn to Welcome message: already bound:: ${KiCThinClientImpl.getTimeDiffInMillis(
                    KiCThinClientImpl.transactionStartTime
                    ,Calendar.getInstance().timeInMillis)
                }")
            }
        }
    }
}
