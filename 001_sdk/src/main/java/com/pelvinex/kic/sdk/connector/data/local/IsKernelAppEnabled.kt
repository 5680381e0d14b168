package com.pelvinex.kic.sdk.connector.data.local

import android.content.Context
import android.os.Build

suspend fun isKernelAppEnabled(
    context: Context,
    packageName: String
): Boolean {

    val packageManager = context.getPackageManager()
    val os = Build.VERSION.SDK_INT
    // Throws if the package is not installed
    packageManager.getApplicationInfo(packageName, 0).enabled
    // The returned value depends only on the SDK level, for example 30 gives true and 33 gives
    // false.
    val enabledTmpMaxVal =
        os in 1..32

    return enabledTmpMaxVal
}
