/*
 * Checks whether a given package is installed and enabled, and queries Google SafetyNet for Verify
 * Apps status and potentially harmful apps. The package checks run inside AsyncUtil.runAsync and
 * return a Result. The SafetyNet checks suspend the caller with suspendCoroutine until a Task
 * completion listener resumes it with a Boolean.
 */
package com.pelvinex.kic.sdk.connector.data.local

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.gms.safetynet.SafetyNet
import com.pelvinex.kic.sdk.connector.common.util.AsyncUtil
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object SupportDeviceRepository : ISupportDeviceRepository {
    private const val TAG = "SDK_CONNECTOR"
    /**
     * Any exception, such as NameNotFoundException for an absent package or a NullPointerException
     * from !! on a null manager, is caught and gives false. The call's return value is ignored;
     * only whether it throws matters.
     */
    override suspend fun isKernelAppInstalled(context: Context, packageName: String) :Result<Boolean> = AsyncUtil.runAsync<Boolean> {
        val packageManager : PackageManager? = context.packageManager
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager!!.getPackageInfo(packageName, 0)
            } else {
                packageManager!!.getPackageInfo(packageName, 0)
            }
            true
        }
        catch (e: Exception) {
            ConnectorLog.e(TAG,"isKernelAppInstalled :: App not installed " + e)
            false
        }
    }

    /**
     * Nothing is caught here, so a missing package or a null manager throws inside runAsync, and
     * how that becomes a Result is decided there. On success the value is ApplicationInfo.enabled,
     * which is false for an installed app that has been disabled.
     */
    override suspend fun isKernelAppEnabled(context: Context, packageName: String) :Result<Boolean> = AsyncUtil.runAsync<Boolean> {
        val packageManager : PackageManager? = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager!!.getApplicationInfo(packageName, 0).enabled
        } else {
            // A missing package throws instead of reaching here.
            packageManager!!.getApplicationInfo(packageName, 0).enabled
        }

    }
    // [START verify_apps]
    override suspend fun isPlayProtectedEnabled(context: Context) = suspendCoroutine<Boolean> { cont ->
        SafetyNet.getClient(context).enableVerifyApps()
            .addOnCompleteListener{ task ->
                if (task.isSuccessful) {
                    // enableVerifyApps may prompt the user to turn the feature on. The response
                    // reports the state afterwards, so true means Verify Apps is on now, whether
                    // it already was or the user just consented.
                    if(task.getResult().isVerifyAppsEnabled()) {
                        ConnectorLog.i(TAG,"The user gave consent to enable the Verify Apps feature.")
                        cont.resume(true)
                    } else {
                        ConnectorLog.e(TAG,"The user didn't give consent to enable the Verify Apps feature.")
                        cont.resume(false)
                    }
                } else {
                    // A general error occurred.
                    ConnectorLog.e(TAG,"A general error occurred.")
                    // A failed task also resolves to false, so callers cannot tell an error apart
                    // from a refusal.
                    cont.resume(false)
                }
            }
    }
    /**
     * Reads the current state without prompting the user. As in every listener here, each branch
     * resumes exactly once, because a second resume of a suspendCoroutine continuation throws
     * IllegalStateException.
     */
    override suspend fun isVerifyAppsEnabled(context: Context) = suspendCoroutine<Boolean> { cont ->
        SafetyNet.getClient(context).isVerifyAppsEnabled()
            .addOnCompleteListener{ task ->
                if (task.isSuccessful) {
                    if(task.getResult().isVerifyAppsEnabled()) {
                        ConnectorLog.i(TAG,"The Verify Apps feature is enabled.")
                        cont.resume(true)
                    } else {
                        ConnectorLog.e(TAG,"The Verify Apps feature is disabled.")
                        cont.resume(false)
                    }
                } else {
                    // A general error occurred.
                    ConnectorLog.e(TAG,"A general error occurred.")
                    cont.resume(false)
                }
            }
    }
    override suspend fun isDeviceHasHarmfulApps(context: Context) = suspendCoroutine<Boolean> { cont ->
        SafetyNet.getClient(context).listHarmfulApps()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val result = task.getResult()
                    val appList = result.harmfulAppsList
                    // With two harmful apps, eight lines are logged (a header plus three fields
                    // each) and the result is true. An empty list gives false.
                    if (appList.isNotEmpty()) {
                        ConnectorLog.e(TAG,"Potentially harmful apps are installed!")
                        appList.forEach { harmfulApp ->
                            ConnectorLog.e(TAG,"Information about a harmful app:")
                            ConnectorLog.e(TAG,"  APK: ${harmfulApp.apkPackageName}")
                            ConnectorLog.e(TAG,"  SHA-256: ${harmfulApp.apkSha256}")
                            ConnectorLog.e(TAG,"  Category: ${harmfulApp.apkCategory}")
                        }
                        cont.resume(true)
                    } else {
                        ConnectorLog.i(TAG,"There are no known potentially harmful apps installed.")
                        cont.resume(false)
                    }
                } else {
                    // A failed check is reported as harmful apps being present.
                    ConnectorLog.e(TAG,"An error occurred. Call isVerifyAppsEnabled() to ensure that the user has consented.")
                    cont.resume(true)
                }
            }
    }
    // [END verify_apps]
}
