/*
 * Passes each version-check reply from the kernel, which may be null, to sendMerchantInfoVersion
 * together with the merchant-info channel. This runs on a new IO coroutine, so invoke returns
 * without waiting on the channel.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

internal class MerchantInfoVersionHandler(
    private val channelFlow: ProducerScope<TransactionResponseMessage>
) : (KiCSdkVersionResponseMessage?) -> Unit {

    override fun invoke(kicSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
        CoroutineScope(Dispatchers.IO).launch {
            sendMerchantInfoVersion(kicSdkVersionResponseMessage, channelFlow)
        }
    }
}
