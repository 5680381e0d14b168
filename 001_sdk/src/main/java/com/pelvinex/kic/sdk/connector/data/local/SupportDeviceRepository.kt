/*
 * Answers device-support checks for the SDK: whether a package is installed and enabled, and what
 * SafetyNet reports on app verification and harmful apps. Package checks go through
 * AsyncUtil.runAsync and return a Result. SafetyNet checks suspend until their Task listener
 * resumes the coroutine. The object holds no state, so calls need no order.
 */
package com.pelvinex.kic.sdk.connector.data.local

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.tasks.OnCompleteListener
import com.pelvinex.kic.sdk.connector.common.util.AsyncUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object SupportDeviceRepository : ISupportDeviceRepository {
    override suspend fun isKernelAppInstalled(context: Context, packageName: String): Result<Boolean> {
        return AsyncUtil.runAsync {
            // A missing package makes the package manager throw
            try {
                context.packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    override suspend fun isKernelAppEnabled(context: Context, packageName: String): Result<Boolean> {
        return AsyncUtil.runAsync {
            // NameNotFoundException is not caught here, so a missing package reaches runAsync as a
            // thrown exception, not false.
            context.packageManager.getApplicationInfo(packageName, 0).enabled
        }
    }

    /**
     * Requests that SafetyNet turn verification on instead of only reading it; true only if the
     * task succeeded and verification ends up enabled.
     */
    override suspend fun isPlayProtectedEnabled(context: Context): Boolean =
        suspendCoroutine { continuation ->
            SafetyNet.getClient(context).enableVerifyApps().addOnCompleteListener(
                OnCompleteListener { task ->
                    continuation.resume(task.isSuccessful && task.result.isVerifyAppsEnabled)
                }
            )
        }

    /**
     * Reads the setting without changing it; a failed task gives false, indistinguishable from
     * verification being off.
     */
    override suspend fun isVerifyAppsEnabled(context: Context): Boolean =
        suspendCoroutine { continuation ->
            SafetyNet.getClient(context).isVerifyAppsEnabled
                .addOnCompleteListener(OnCompleteListener { task ->
                    continuation.resume(task.isSuccessful && task.result.isVerifyAppsEnabled)
                })
        }

    /**
     * A failed SafetyNet call reports null, so a check that could not run is not taken for a
     * clean device.
     */
    override suspend fun isDeviceHasHarmfulApps(context: Context): Boolean? =
        suspendCoroutine { continuation ->
            SafetyNet.getClient(context).listHarmfulApps()
                .addOnCompleteListener(
                    OnCompleteListener { task ->
                        continuation.resume(if (task.isSuccessful) task.result.harmfulAppsList.isNotEmpty() else null)
                    }
                )
        }
}
