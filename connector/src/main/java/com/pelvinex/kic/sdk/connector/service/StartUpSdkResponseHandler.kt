package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
* Parses the start-up response on the IO dispatcher and marks the SDK as started when no status code is reported.
*/
internal object StartUpSdkResponseHandler : (Bundle) -> Unit {
    override fun invoke(bundle: Bundle) {
        // invoke returns before the flag is set, so a read straight after it may still see the old
        // value.
        CoroutineScope(Dispatchers.IO).launch {
            val startUpMessage = KernelMessageParser.parseStartUpSdkResponseMessage(bundle)
            // A null message also counts as started, since the safe call makes the whole check
            // null; only a reported status code blocks the flag.
            if (startUpMessage?.statusCode == null) {
                // Never reset to false here, so a later failing reply leaves an earlier true in
                // place.
                KiCThinClientImpl.mIsStartUpSdkCalled = true
            }
        }
    }
}
