/*
 * Handles one transaction response bundle on the path where the service was bound for this
 * transaction, and mirrors the already-bound handler except for its latency log label. Parsing is
 * delegated to KiCThinClientImpl.handleTransactionResponseMessage, and the result is pushed into
 * the producer's channel. For PosStateMsg only, a latency figure is logged against the shared
 * KiCThinClientImpl.transactionStartTime.
 */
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
 * (service freshly bound) is logged.
 */
internal suspend fun transactionBundleWithBindHandler(
    transactionResponseMessageBundle: Bundle,
    activity: Activity,
    configCallback: ComponentCallbacks,
    scope: ProducerScope<TransactionResponseMessage>
) {
    ConnectorLog.v("SDK_CONNECTOR", "startTransaction :: Received transactionResponseMessageBundle")

    val transactionResponseMessage: TransactionResponseMessage? =
        KiCThinClientImpl.handleTransactionResponseMessage(
            transactionResponseMessageBundle,
            activity,
            configCallback
        )
    // Logged before the null check, so a failed parse still shows up here, as the text "null" from
    // Kotlin's nullable toString.
    ConnectorLog.v(
        "SDK_CONNECTOR", "Transaction Response Parsed on :: " + " " +
                "${Thread.currentThread().name} ${transactionResponseMessage.toString()}")

    // A null parse result sends nothing, so the collector receives no message for that bundle.
    transactionResponseMessage?.let { transactionResponseMessage ->
        scope.send(transactionResponseMessage)
        // This when is used as a statement, so it needs no else branch; any other code is sent and
        // nothing more happens.
        when (transactionResponseMessage.statusCode) {

            OnProgressStatus.PosStateMsg.code -> {
                KiCThinClientImpl.printCurrentTime("StartTransaction: onProgress")
                // Logs the milliseconds from transactionStartTime to the current clock time,
                // labelled "with bind" to set this path apart.
                Log.v("Latency Connector", "Start Txn to Welcome message: with bind:: ${KiCThinClientImpl.getTimeDiffInMillis(
                    KiCThinClientImpl.transactionStartTime
                    ,Calendar.getInstance().timeInMillis)
                }")
            }
        }
    }
}
