/*
 * A Bundle callback that reads nothing from its argument. Each call only launches an empty
 * coroutine on the IO dispatcher.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object EmptyLaunchHandler : (Bundle) -> Unit {
    override fun invoke(bundle: Bundle) {
        CoroutineScope(Dispatchers.IO).launch {
            // The launched coroutine does no work.
        }
    }
}
