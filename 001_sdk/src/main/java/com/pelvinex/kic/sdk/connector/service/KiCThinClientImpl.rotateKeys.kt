/*
 * Asks the kernel service to rotate keys for this package and VAC device id, binding first if
 * needed.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.RemoteException
import com.pelvinex.kic.sdk.common.ipc.KeyRotationMessage
import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.connector.crypto.KeyRotationManager

suspend fun rotateKeys(context: Context): KeyRotationResponseMessage {
	val packageName = context.packageName
	val keyRotationMessage = KeyRotationMessage(packageName = packageName, vacDeviceId = KeyRotationManager.getVacDeviceId(context))
	return try {
		if (mIsKernelServiceBound || doBindService(context)) {
			performKR(keyRotationMessage)
		} else {
			KeyRotationResponseMessage()
		}
	} catch (e: RemoteException) {
		KeyRotationResponseMessage()
	}
}
