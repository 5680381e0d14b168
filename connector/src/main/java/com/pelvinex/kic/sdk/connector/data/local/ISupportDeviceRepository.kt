/*
 * Declares suspending device checks: whether a named package is installed or enabled, wrapped in
 * Result, and three security-setting queries returning nullable Booleans.
 */
package com.pelvinex.kic.sdk.connector.data.local

import android.content.Context

interface ISupportDeviceRepository {
    suspend fun isKernelAppInstalled(context: Context, packageName: String): Result<Boolean>
    suspend fun isKernelAppEnabled(context: Context, packageName: String): Result<Boolean>
    suspend fun isPlayProtectedEnabled(context: Context): Boolean?
    suspend fun isVerifyAppsEnabled(context: Context): Boolean?
    suspend fun isDeviceHasHarmfulApps(context: Context): Boolean?
}
