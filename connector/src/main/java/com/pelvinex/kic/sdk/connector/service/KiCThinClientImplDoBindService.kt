/*
 * Checks whether the connector may bind to the kernel app, and binds only if every check passes.
 * Installation is looked up only while mIsKernelAppInstalled is false, so a positive result is
 * cached across calls. Play Protect is checked on every call. The outcome of each check is stored
 * in a flag on the client. The result is false on any failed check; otherwise it is whatever
 * bindServiceAndWait returns.
 */
package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import android.content.Intent
import com.pelvinex.kic.sdk.connector.data.local.SupportDeviceRepository
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KiCThinClientImpl.doBindServiceCheck(context: Context): Boolean =
  withContext(Dispatchers.IO) {
    // Step1. Check if the KiC Kernel App is Installed or Not
    if (!mIsKernelAppInstalled) {

      // getOrDefault(false) treats a failed installation lookup the same as the app being absent.
      SupportDeviceRepository.isKernelAppInstalled(
        context, "com.pelvinex.kic.app.kernel"
      ).getOrDefault(false).also { isAppInstalled ->
        if (!isAppInstalled) {
          mIsKernelAppInstalled = false
          ConnectorLog.e("SDK_CONNECTOR", "doBindService : Failed : App is not installed")
          return@withContext false
        } else
          mIsKernelAppInstalled = true
      }
    }

    //Step2. Check if Play Protect feature is enabled or Not
    SupportDeviceRepository.isPlayProtectedEnabled(context).also { isEnabled ->
      if (!isEnabled) {
        // The flag is cleared so the client records that this check, not installation, stopped the
        // bind.
        mIsDevicePlayProtectAndVerifyAppEnabled = false
        ConnectorLog.e(
          "SDK_CONNECTOR",
          "doBindService : Failed : Play Protect or SafetyNet Verify app feature is not enabled or identified harmful apps"
        )
        return@withContext false
      }
    }

    mIsDevicePlayProtectAndVerifyAppEnabled = true
    val intent = Intent("BIND_TO_PAYMENT_KERNEL")
    // Setting the package makes the intent explicit, so only the kernel app's service can match
    // the action.
    intent.setPackage("com.pelvinex.kic.app.kernel")
    bindServiceAndWait(context, intent)
  }
