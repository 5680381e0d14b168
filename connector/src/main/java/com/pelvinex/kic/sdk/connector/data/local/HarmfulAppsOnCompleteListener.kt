/*
 * Bridges a SafetyNet harmful-apps check to a suspended coroutine by resuming the given
 * continuation with a Boolean. True means the check failed or reported at least one harmful app,
 * and false comes only from a successful check with an empty list.
 */
package com.pelvinex.kic.sdk.connector.data.local

import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.Result
import kotlin.coroutines.Continuation

class HarmfulAppsOnCompleteListener(private val continuation: Continuation<Boolean>) :
    OnCompleteListener<SafetyNetApi.HarmfulAppsResponse> {
    /**
     * Every branch below resumes the continuation, so the suspended caller gets a value whichever
     * way the task ends.
     */
    override fun onComplete(task: Task<SafetyNetApi.HarmfulAppsResponse>) {
        if (task.isSuccessful) {
            val harmfulApps = task.result.harmfulAppsList
            if (harmfulApps.isEmpty()) {

                continuation.resumeWith(Result.success(false))
            } else {
                for (harmfulApp in harmfulApps) {
                    val packageName = harmfulApp.apkPackageName
                    val sha256 = harmfulApp.apkSha256
                    val categoryType = harmfulApp.apkCategory
                }


                continuation.resumeWith(Result.success(true))
            }
        } else {
            // A failed check is reported as harmful apps being present
            continuation.resumeWith(Result.success(true))
        }
    }
}
