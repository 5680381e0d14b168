package com.pelvinex.kic.sdk.connector.data.local

import android.content.Context

suspend fun isKernelAppEnabled(
    context: Context,
    packageName: String
): Boolean {

    val packageManager = context.getPackageManager()
    // Throws if the package is not installed
    val enabledTmpMaxVal =
        packageManager.getApplicationInfo(packageName, 0).enabled

    return enabledTmpMaxVal
}
