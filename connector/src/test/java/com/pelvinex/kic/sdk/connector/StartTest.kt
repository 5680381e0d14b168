/*
 * Checks that the singleton client names the kernel's package and, on a Robolectric device where
 * that package is not installed, reports the kernel app missing with no status code.
 */
package com.pelvinex.kic.sdk.connector

import com.pelvinex.kic.sdk.connector.service.KiCThinClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class StartTest {
    @Test
    fun getInstanceGivesTheClientThatFindsNoKernelOnADeviceWithoutIt() = runBlocking {
        val client = KiCThinClient.getInstance()
        assertEquals("com.pelvinex.kic.app.kernel", client.getKernelAppPackageName())
        // The `!!` makes a null result fail the test, so the client must return a result even when
        // the kernel is absent.
        val device = client.isKernelAppInstalled(RuntimeEnvironment.getApplication())!!
        assertFalse(device.appInstalled)
        assertNull(device.statusCode)
    }
}
