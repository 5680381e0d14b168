/*
 * Fails a suspended initialize call with a status resolved from a version response message, which
 * may be null.
 */
package com.pelvinex.kic.sdk.connector.service

import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.InitializeStatus
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.extensions.resolveStatusOrTo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class InitializeFailureHandler(
    private val continuation: Continuation<InitializeResponseMessage>,
) : (KiCSdkVersionResponseMessage?) -> Unit {
    override fun invoke(kiCSdkVersionResponseMessage: KiCSdkVersionResponseMessage?) {
        // InitializeStatus.Failed.code is the fallback handed to resolveStatusOrTo. The resolved
        // status is turned into the exception message, so callers read it back as text.
        val status = kiCSdkVersionResponseMessage.resolveStatusOrTo(
            InitializeStatus.Failed.code,
        )
        continuation.resumeWithException(KiCSdkException("$status"))
    }
}
