package com.pelvinex.kic.sdk.connector.data.local

import android.content.Context

/**
 * Checks whether the app with the given package name is installed
 */
internal class KernelAppInstalledCheck(private val context: Context, private val packageName: String) {
    fun invoke(): Boolean {
        val pm = context.packageManager
        return try {
            // getPackageInfo throws when the package is absent; any exception, not only that one,
            // counts as not installed.
            pm.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }
}
