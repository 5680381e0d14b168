package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import kotlinx.coroutines.channels.ProducerScope

suspend fun sendTransactionResponse(result: Bundle, scope: ProducerScope<TransactionResponseMessage>) {
	val transactionResponse = KernelMessageParser.parseTransactionResponseMessage(result)

	// Suspends until the flow's collector has buffer room, so slow consumers throttle the kernel
	// callback.
	scope.send(transactionResponse)
}
