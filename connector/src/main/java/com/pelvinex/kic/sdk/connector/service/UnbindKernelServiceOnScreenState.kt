/*
 * Unbinds the kernel service through KiCThinClientImpl using the application context.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context

internal suspend fun unbindKernelServiceOnScreenState(applicationContext: Context) {
	KiCThinClientImpl.unbindKernelService(applicationContext)
}
