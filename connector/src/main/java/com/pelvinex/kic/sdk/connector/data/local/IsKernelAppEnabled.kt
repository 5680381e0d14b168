package com.pelvinex.kic.sdk.connector.data.local

import android.content.Context

suspend fun isKernelAppEnabled(
    context: Context,
    packageName: String
): Boolean {

    val packageManager = context.packageManager
    // Throws if the package is not installed
    return packageManager.getApplicationInfo(packageName, 0).enabled
}
