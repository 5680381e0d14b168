package com.pelvinex.kic.sdk.connector.common.util

import android.content.Context
import com.pelvinex.kic.sdk.connector.data.local.Preferences

object ConnectorUtil {
    /**
     * Reads the same "vacDeviceId" preference key that KeyRotationManager.getVacDeviceId returns.
     */
    fun isDeviceMigrationNeeded(context: Context): Boolean {
        val prefs: Preferences = Preferences.getInstance(context)
        val inAppVacDeviceId: String = prefs.getString(context, "vacDeviceId")
        // Migration is needed whenever a device id is still stored in this app's preferences. If
        // the id is empty, no migration is needed.
        val deviceMigrationNeeded = inAppVacDeviceId.isNotEmpty()
        return deviceMigrationNeeded
    }
}
