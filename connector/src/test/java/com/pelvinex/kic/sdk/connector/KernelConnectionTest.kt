package com.pelvinex.kic.sdk.connector

import android.content.Intent
import com.google.android.gms.safetynet.HarmfulAppsData
import com.google.android.gms.safetynet.SafetyNet
import com.pelvinex.kic.app.kernel.KernelMessageService
import com.pelvinex.kic.sdk.common.ipc.AboutDevice
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.data.local.Preferences
import com.pelvinex.kic.sdk.connector.service.BindServiceStatusHandler
import com.pelvinex.kic.sdk.connector.service.KiCThinClient
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class KernelConnectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val client = KiCThinClient.getInstance()

    @Test
    fun bindsToTheKernelAndUnbinds() = runBlocking {
        KernelHost.start(app)
        assertEquals(true, client.doBindService(app))
        assertTrue(client.isServiceBound())
        client.unbindKernelService(app)
        assertFalse(client.isServiceBound())
    }

    @Test
    fun bindFailsWithoutTheKernelAppOrWhenItIsRefused() = runBlocking {
        KernelHost.start(app, kernelInstalled = false)
        assertEquals(false, client.doBindService(app))
        assertFalse(client.isServiceBound())

        KernelHost.start(app)
        shadowOf(app).declareComponentUnbindable(KernelMessageService.componentName)
        assertEquals(false, withTimeout(5000) { client.doBindService(app) })
        assertFalse(client.isServiceBound())
        // A connection that reports failure ends the wait as well.
        assertEquals(false, withTimeout(5000) { suspendCancellableCoroutine { BindServiceStatusHandler(it, app)(false) } })
    }

    @Test
    fun screenOffUnbindsOnlyOutsideForegroundMode() = runBlocking {
        KernelHost.start(app)
        client.doBindService(app)
        Preferences.getInstance(app).putString("FOREGROUND_SERVICE_ENABLED", "true")
        KernelHost.onMain { app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)) }
        Thread.sleep(300)
        assertTrue(client.isServiceBound())

        Preferences.getInstance(app).putString("FOREGROUND_SERVICE_ENABLED", "false")
        KernelHost.onMain { app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)) }
        KernelHost.waitUntil { !client.isServiceBound() }
        assertFalse(client.isServiceBound())
    }

    @Test
    fun verifyAppsOffOrHarmfulAppsAreReported() = runBlocking {
        KernelHost.start(app)
        assertEquals(AboutDevice(true, null), client.isKernelAppInstalled(app))
        SafetyNet.verifyAppsEnabled = false
        assertEquals(AboutDevice(true, ConnectorStatus.PlayProtectOrVerifyAppDisabled.code), client.isKernelAppInstalled(app))
        SafetyNet.verifyAppsEnabled = true
        SafetyNet.harmfulApps = listOf(HarmfulAppsData("com.bad.app", ByteArray(32), 1))
        assertEquals(AboutDevice(true, ConnectorStatus.PlayProtectOrVerifyAppDisabled.code), client.isKernelAppInstalled(app))
    }
}
