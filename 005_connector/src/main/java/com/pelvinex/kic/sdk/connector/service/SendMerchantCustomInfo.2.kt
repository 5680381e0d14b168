package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withContext

/**
 * Moves the work onto the IO dispatcher; the receiving producer scope is passed through explicitly
 * because inside withContext "this" is the new coroutine scope.
 */
internal suspend fun ProducerScope<TransactionResponseMessage>.sendMerchantCustomInfo(
        context: Context,
        merchantCustomInfo: String,
) = withContext(Dispatchers.IO) {
    sendMerchantCustomInfoOnIo(context, merchantCustomInfo, this@sendMerchantCustomInfo)
}
