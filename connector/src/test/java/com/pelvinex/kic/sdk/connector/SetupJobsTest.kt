package com.pelvinex.kic.sdk.connector

import com.google.android.gms.safetynet.SafetyNet
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.pelvinex.kic.app.kernel.KernelMessageService
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.GeneralStatus
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.connector.data.EnrollmentConfig
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.data.MerchantConfig
import com.pelvinex.kic.sdk.connector.data.local.Preferences
import com.pelvinex.kic.sdk.connector.service.KiCThinClient
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode
import java.io.File
import java.security.interfaces.ECPublicKey
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SetupJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val client = KiCThinClient.getInstance()
    private val config = MerchantConfig("https://acquirer.example", "merchants", "enc-pub", "auth-pub", extras = mapOf("t" to "1"))

    private suspend fun assertFailsWithCode(code: Int, call: suspend () -> Unit) {
        try {
            call()
            fail("no exception")
        } catch (e: KiCSdkException) {
            assertEquals(code.toString(), e.errorMessage)
        }
    }

    private fun sent(message: MESSAGE) = KernelMessageService.received.count { it == message.code }

    @Test
    fun startUpSdkIsSentOncePerProcessAndNotWhileMigrationIsNeeded() = runBlocking {
        KernelHost.start(app)
        KernelHost.enrolledByAnOlderSdk(app)
        client.startUpSdk(app)
        assertEquals(0, sent(MESSAGE.START_UP_SDK))

        Preferences.getInstance(app).putString("vacDeviceId", "")
        client.startUpSdk(app)
        client.startUpSdk(app)
        KernelHost.waitUntil { sent(MESSAGE.START_UP_SDK) > 0 }
        Thread.sleep(200)
        assertEquals(1, sent(MESSAGE.START_UP_SDK))

        // A start-up whose bind failed is tried again by the next call.
        KernelHost.start(app)
        SafetyNet.available = false
        client.startUpSdk(app)
        SafetyNet.available = true
        client.startUpSdk(app)
        KernelHost.waitUntil { sent(MESSAGE.START_UP_SDK) > 0 }
        assertEquals(1, sent(MESSAGE.START_UP_SDK))
    }

    @Test
    fun eligibilityComesFromTheKernelOrFailsWithTheReasonCode() = runBlocking {
        KernelHost.start(app)
        assertEquals(mapOf(app.packageName to emptySet<Int>()), client.getKiCEligibility(app))

        KernelHost.start(app, kernelInstalled = false)
        assertFailsWithCode(ConnectorStatus.KernelAppNotInstalled.code) { client.getKiCEligibility(app) }
    }

    @Test
    fun sdkVersionIsTheKernels() = runBlocking {
        KernelHost.start(app)
        assertEquals(KernelMessageService.KERNEL_VERSION, client.getKiCSdkVersion(app)!!.kicSdkVersion)
    }

    @Test
    fun initCarriesTheConfigAndReportsAnOldKernel() = runBlocking {
        KernelHost.start(app)
        val response = client.init(app, config)!!
        assertNull(response.errorMessage)
        assertEquals("deviceAuth|https://acquirer.example|merchants|${app.packageName}",
            String(Base64.getDecoder().decode(response.deviceCerts.first())))

        KernelMessageService.tooOld = true
        assertFailsWithCode(GeneralStatus.TapToPayReadyAppUpdateRequired.code) { client.init(app, config) }
    }

    @Test
    fun enrollAndUnenrollAnswerForTheDevice() = runBlocking {
        KernelHost.start(app)
        val enrolled = client.enrollDevice(app, EnrollmentConfig("vac-1", "kid-1"))!!
        assertEquals("vac-1", enrolled.vacDeviceId)
        assertNull(enrolled.statusCode)
        assertEquals(0, client.unenrollDevice(app, "vac-1")!!.statusCode)
    }

    @Test
    fun transactionConfigIsAskedOnlyWhenNoMigrationIsNeeded() = runBlocking {
        KernelHost.start(app)
        assertTrue(client.getTransactionConfig(app)!!.transactionConfig!!.transactionTypes.contains("Payment"))

        KernelHost.enrolledByAnOlderSdk(app)
        KernelMessageService.received.clear()
        assertEquals(ThinClientPrepareStatus.KeyRotationNeeded.code, client.getTransactionConfig(app)!!.statusCode)
        assertEquals(0, sent(MESSAGE.TRANSACTION_CONFIG))
    }

    @Test
    fun migrationSignsTheIssuedCertsWithTheKeyThatAnOlderSdkLeft() = runBlocking {
        KernelHost.start(app)
        assertEquals(ThinClientPrepareStatus.KeyRotationNotNeeded.code, client.migrateDeviceToKernelServiceApp(app))

        val keyPair = KernelHost.enrolledByAnOlderSdk(app)
        val scripts = File(app.filesDir, "scripts").apply { mkdirs() }
        File(scripts, "kernel.js").writeText("old")
        assertEquals(ThinClientPrepareStatus.KeyRotationSuccess.code, client.migrateDeviceToKernelServiceApp(app))
        assertFalse(scripts.exists())
        val rotation = KernelMessageService.lastKeyRotation!!
        val signed = JWSObject.parse(rotation.signedPayload)
        assertTrue(signed.verify(ECDSAVerifier(keyPair.public as ECPublicKey)))
        assertEquals(KernelHost.DEVICE_AUTH_PUB_KID, signed.header.keyID)
        assertTrue(rotation.keyRotationCerts.isNotEmpty())
        assertEquals(rotation.keyRotationCerts, signed.payload.toString())
        assertEquals(KernelHost.SERVER_ENC_PUB, rotation.serverEncPub)
        assertEquals(KernelHost.SERVER_AUTH_PUB, rotation.serverAuthPub)
        assertEquals("", Preferences.getInstance(app).getString(app, "vacDeviceId"))

        KernelHost.enrolledByAnOlderSdk(app, withKeyPair = false)
        assertEquals(ThinClientPrepareStatus.KeyRotationFailure.code, client.migrateDeviceToKernelServiceApp(app))

        // The kernel's process dies before the signed rotation reaches it.
        KernelHost.enrolledByAnOlderSdk(app)
        KernelMessageService.diesAfter = MESSAGE.KEY_ROTATION_MIGRATION
        assertEquals(ThinClientPrepareStatus.KeyRotationFailure.code, withTimeout(5000) { client.migrateDeviceToKernelServiceApp(app) })
    }
}
