/*
 * Lets a suspended coroutine wait for a SafetyNet Verify Apps task. Completion resumes the stored
 * continuation once, on one of three paths.
 */
package com.pelvinex.kic.sdk.connector.data.local

import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class VerifyAppsListener(private val continuation: Continuation<Boolean>) : OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse> {
    override fun onComplete(task: Task<SafetyNetApi.VerifyAppsUserResponse>) {
        // An unsuccessful task is reported as false before task.result is read.
        if (!task.isSuccessful) {
            continuation.resume(false)
        } else {
            // A successful task yields true only when the response reports Verify Apps as enabled.
            if (task.result.isVerifyAppsEnabled) {
                continuation.resume(true)
            }else{
                continuation.resume(false)
            }
        }
    }
}
