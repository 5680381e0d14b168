/*
 * Resumes a bind-waiting coroutine with true on a connected report. False reports are ignored and
 * leave it suspended.
 */
package com.pelvinex.kic.sdk.connector.service

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class BindConnectedHandler(private val continuation: CancellableContinuation<Boolean>) :
    (Boolean) -> Unit {
    override fun invoke(isConnected: Boolean) {
        // The isActive check stops a repeated connected report from resuming the coroutine twice.
        if (isConnected && continuation.isActive)
            continuation.resume(isConnected)
    }
}
