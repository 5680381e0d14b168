/*
 * Checks enrollment through VACThinClient. With the kernel present, the callback gets a
 * TransactionConfig for the enrolled device id. With it missing, the callback gets the
 * KernelAppNotInstalled code as a string.
 */
package com.pelvinex.kic.sdk.connector

import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.connector.data.EnrollmentConfig
import com.pelvinex.kic.sdk.connector.data.TransactionConfig
import com.pelvinex.kic.sdk.connector.service.EnrollCallback
import com.pelvinex.kic.sdk.connector.service.VACThinClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class VACThinClientTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Keeps whichever callback ran last: a TransactionConfig on success, the status string on
     * error.
     */
    private class Result : EnrollCallback {
        var outcome: Any? = null
        override fun onSuccess(transactionConfig: TransactionConfig) { outcome = transactionConfig }
        override fun onError(status: String) { outcome = status }
    }

    @Test
    fun enrollsThroughTheKernelOrReportsItMissing() = runBlocking {
        KernelHost.start(app)
        val enrolled = Result()
        // The assertion reads the outcome right after this call, so the callback must have run
        // before enrollDevice returns.
        VACThinClient.getInstance().enrollDevice(app, EnrollmentConfig("vac-1", "kid-1"), enrolled)
        // The stub echoes the vacDeviceId it received, and the cast fails the test if onError ran
        // instead.
        assertEquals("vac-1", (enrolled.outcome as TransactionConfig).vacDeviceID)

        KernelHost.start(app, kernelInstalled = false)
        val missing = Result()
        VACThinClient.getInstance().enrollDevice(app, EnrollmentConfig("vac-1", "kid-1"), missing)
        // The status arrives as the code's decimal string, so the test compares it with toString
        // of the code.
        assertEquals(ConnectorStatus.KernelAppNotInstalled.code.toString(), missing.outcome)
    }
}
