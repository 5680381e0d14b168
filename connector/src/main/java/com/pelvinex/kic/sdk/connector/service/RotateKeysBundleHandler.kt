/*
 * Success callback for key rotation. It parses the kernel's bundle, stores the resulting status in
 * a shared IntRef and resumes the waiting coroutine with that value. The IntRef and BooleanRef are
 * passed in, so the stored status and the resumed flag are visible to the code that created them
 * and to any other holder of the same refs.
 */
package com.pelvinex.kic.sdk.connector.service

import android.os.Bundle
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

internal class RotateKeysBundleHandler(
    private val status: Ref.IntRef,
    private val resumed: Ref.BooleanRef,
    private val continuation: Continuation<Int>,
) : (Bundle) -> Unit {
    override fun invoke(keyRotationResponseMessageBundle: Bundle) {
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "rotateKeys :: Received keyRotationResponseMessageBundle"
        )
        val keyRotationResponseMessage =
            KernelMessageParser.parseKeyRotationResponseMessage(keyRotationResponseMessageBundle)
        // Use the status code from the kernel, or the key rotation failure code when none is given
        status.element = keyRotationResponseMessage.statusCode
            ?: ThinClientPrepareStatus.KeyRotationFailure.code
        // Resume the continuation only once
        if (resumed.element.not()) {
            // If this handler runs twice, the second call still overwrites status.element but
            // skips the resume, since a continuation can be resumed only once. For example, a
            // first reply with status 0 resumes with 0, and a later reply with another code only
            // changes the stored value.
            continuation.resume(status.element)
            resumed.element = true
        }
    }
}
