/*
 * Turns a finished SafetyNet Verify Apps check into a Boolean for a suspended coroutine. When the
 * task completes, onComplete resumes the held continuation once: true only if the task succeeded
 * and Verify Apps is enabled.
 */
package com.pelvinex.kic.sdk.connector.data.local

import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PlayProtectedListener(private val continuation: Continuation<Boolean>): OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse> {
    override fun onComplete(task: Task<SafetyNetApi.VerifyAppsUserResponse>) {
        // A failed task resumes with false instead of an exception, so callers see failure the
        // same as a disabled setting.
        if (!task.isSuccessful) {
            continuation.resume(false)
        } else {
            if (task.result.isVerifyAppsEnabled) {
                continuation.resume(true)
            } else {
                continuation.resume(false)
            }
        }
    }
}
