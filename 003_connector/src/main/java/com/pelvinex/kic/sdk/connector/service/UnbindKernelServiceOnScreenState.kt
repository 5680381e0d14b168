/*
 * Suspending wrapper that unbinds the kernel service through KiCThinClientImpl.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context

internal suspend fun unbindKernelServiceOnScreenState(applicationContext: Context) {
    KiCThinClientImpl.unbindKernelService(applicationContext)
}
