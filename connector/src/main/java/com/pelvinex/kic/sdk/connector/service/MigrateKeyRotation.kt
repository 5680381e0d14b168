/*
 * Runs key rotation for this app. It builds a request from the package name and the value from
 * KeyRotationManager.getVacDeviceId, then sends it through KiCThinClientImpl.performKR. It binds
 * the kernel service first when it is not already bound.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.os.RemoteException
import com.pelvinex.kic.sdk.common.ipc.KeyRotationMessage
import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.connector.crypto.KeyRotationManager
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

internal suspend fun migrateKeyRotation(context: Context): KeyRotationResponseMessage {
	val keyRotationRequestMessage = KeyRotationMessage(packageName = context.packageName, vacDeviceId = KeyRotationManager.getVacDeviceId(context))
	try {
		ConnectorLog.v("SDK_CONNECTOR", "performKeyRotation :: isKeyRotationNeeded :: ${Thread.currentThread().name}")
		return if (KiCThinClientImpl.mIsKernelServiceBound) {
			KiCThinClientImpl.performKR(keyRotationRequestMessage)
		} else {
			if (KiCThinClientImpl.doBindService(context)) {
				KiCThinClientImpl.performKR(keyRotationRequestMessage)
			} else {
				// A failed bind yields a default KeyRotationResponseMessage without calling
				// performKR.
				KeyRotationResponseMessage()
			}
		}
	} catch (re: RemoteException) {
	}
	// Reached only after a RemoteException is caught.
	return KeyRotationResponseMessage()
}
