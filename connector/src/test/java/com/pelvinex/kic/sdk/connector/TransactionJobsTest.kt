/*
 * Robolectric tests that drive the thin client's jobs against the KernelMessageService stub,
 * bringing up the kernel side with KernelHost.start at the start of each test. Replies come back
 * as flows, read through firstOnes, which bounds each wait. Work that must run on the main thread,
 * such as building activities or calling the service connection, goes through KernelHost.onMain.
 * KernelMessageService's companion switches play a dying kernel, and its received list shows which
 * requests reached the kernel. WatchedActivity shows whether a failed transaction leaves component
 * callbacks on the merchant's activity.
 */
package com.pelvinex.kic.sdk.connector

import android.app.Activity
import android.content.ComponentCallbacks
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import com.pelvinex.kic.app.kernel.KernelMessageService
import com.pelvinex.kic.sdk.common.ipc.ButtonProperties
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.ForegroundServiceStatus
import com.pelvinex.kic.sdk.common.status.PrepareStatus
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.connector.data.local.Preferences
import com.pelvinex.kic.sdk.connector.service.KiCThinClient
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.util.Collections

/** A merchant's activity that shows which component callbacks are registered on it. */
class WatchedActivity : Activity() {
    /**
     * Synchronized because the test thread reads it while registrations are made through
     * main-thread calls.
     */
    val callbacks: MutableList<ComponentCallbacks> = Collections.synchronizedList(mutableListOf())

    override fun registerComponentCallbacks(callback: ComponentCallbacks) {
        // Recorded before delegating, so the list holds every callback the framework was asked to
        // register.
        callbacks += callback
        super.registerComponentCallbacks(callback)
    }

    override fun unregisterComponentCallbacks(callback: ComponentCallbacks) {
        // `-=` removes one occurrence, so a callback registered twice still shows once after one
        // unregister.
        callbacks -= callback
        super.unregisterComponentCallbacks(callback)
    }
}

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class TransactionJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The client is got through getInstance, so every test here uses what that call returns rather
     * than a client made for the test.
     */
    private val client = KiCThinClient.getInstance()
    /**
     * The tests expect order-42 back as the final reply's transactionId and 12.50 back in its
     * extras under "amount", because the stub copies the request's fields into its reply.
     */
    private val sale = Transaction(amount = "12.50", transactionType = "Payment", merchantTransactionID = "order-42")

    /**
     * setup() runs the activity through create, start and resume, so it is resumed before a
     * transaction is started on it.
     */
    private fun activity() = KernelHost.onMain { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * Takes the first n emissions. The 5 s timeout makes a missing reply fail the test with a
     * timeout instead of hanging it, and `!!` turns a null emission into a failure.
     */
    private fun <T> Flow<T?>.firstOnes(n: Int): List<T> = runBlocking { withTimeout(5000) { take(n).toList().map { it!! } } }

    @Test
    fun nfcReaderModeIsEnabledThenDisabled() {
        KernelHost.start(app)
        // The NFC feature is declared before the adapter is looked up for the activity.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val activity = activity()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        KernelHost.onMain { client.registerActivityForNFC(activity) }
        assertTrue(adapter.isInReaderMode)
        KernelHost.onMain { client.unregisterActivityForNFC(activity) }
        assertFalse(adapter.isInReaderMode)
    }

    @Test
    fun buttonPropertiesAreSentOnlyWhileBound() = runBlocking {
        KernelHost.start(app)
        // This call comes before doBindService, so it sends nothing: the count checked below is 1,
        // not 2.
        client.setButtonProperties(listOf(ButtonProperties("Cancel", 1, 2, 3, 4)))
        client.doBindService(app)
        // The stub marks itself dead on receiving this code but still answers it. After that,
        // every binder transaction throws DeadObjectException, so later requests never reach
        // received.
        KernelMessageService.diesAfter = MESSAGE.SET_BUTTON_PROPERTIES
        client.setButtonProperties(listOf(ButtonProperties("Cancel", 1, 2, 3, 4)))
        // Requests arrive through the stub's main-looper handler, not during the call, so the test
        // polls for the code.
        KernelHost.waitUntil { KernelMessageService.received.contains(MESSAGE.SET_BUTTON_PROPERTIES.code) }
        assertEquals(1, KernelMessageService.received.count { it == MESSAGE.SET_BUTTON_PROPERTIES.code })
        // The kernel's process died with that request, while the client still reads it as bound.
        client.setButtonProperties(listOf(ButtonProperties("Cancel", 1, 2, 3, 4)))
        assertEquals(1, KernelMessageService.received.count { it == MESSAGE.SET_BUTTON_PROPERTIES.code })
    }

    @Test
    fun aTransactionEmitsTheKernelsResponsesForIt() = runBlocking {
        KernelHost.start(app)
        // The stub sends two replies 20 ms apart: TransactionInProgress first, then the Approve
        // outcome that carries the request's fields as extras.
        val (progress, final) = client.startTransaction(activity(), sale)!!.firstOnes(2)
        assertEquals("Progress", progress.action)
        assertEquals("Complete", final.action)
        assertEquals("order-42", final.transactionId)
        assertEquals("12.50", final.extras!!["amount"])
    }

    @Test
    fun aTransactionIsRefusedOnMigrationSplitScreenAndDisconnect() = runBlocking {
        KernelHost.start(app)
        KernelHost.enrolledByAnOlderSdk(app)
        // The migration check stops the transaction: the stub answers KeyRotationNeeded for any
        // non-blank vacDeviceId.
        assertEquals(ThinClientPrepareStatus.KeyRotationNeeded.code, client.startTransaction(activity(), sale)!!.first()!!.statusCode)
        // Blanking the stored vacDeviceId makes the stub report KeyRotationNotNeeded, so the later
        // transactions in this test get past the migration check.
        Preferences.getInstance(app).putString("vacDeviceId", "")

        val splitScreen = activity()
        // In multi-window mode the transaction is refused with TransactionWindowFocusChanged
        // before anything reaches the kernel.
        shadowOf(splitScreen).setInMultiWindowMode(true)
        assertEquals(TransactionStatus.TransactionWindowFocusChanged.code, client.startTransaction(splitScreen, sale)!!.first()!!.statusCode)

        client.doBindService(app)
        // Started on Dispatchers.IO so the test thread stays free to set up the disconnect. It
        // waits up to 5 s for the TransactionInterrupted reply and skips any earlier ones.
        val interrupted = async(Dispatchers.IO) {
            withTimeout(5000) { client.startTransaction(activity(), sale)!!.first { it!!.statusCode == TransactionStatus.TransactionInterrupted.code } }
        }
        // The kernel disconnects while a transaction is still going on, after it has answered.
        KernelHost.waitUntil { KernelMessageService.received.contains(MESSAGE.START_TRANSACTION.code) }
        // The stub's replies are 20 ms apart, so 300 ms lets both arrive before the disconnect.
        Thread.sleep(300)
        // Set directly because the stub's final reply has already come, so the disconnect still
        // finds a transaction going on.
        KiCThinClientImpl.hasOngoingTransaction = true
        // Calls the connection's callback on the main thread, as the platform does when the
        // kernel's process goes away.
        KernelHost.onMain { KiCThinClientImpl.mKernelServiceConnection.onServiceDisconnected(KernelMessageService.componentName) }
        assertEquals("Failure", interrupted.await()!!.action)

        // A transaction that could not bind leaves no callbacks on the merchant's activity.
        KernelHost.start(app, kernelInstalled = false)
        val watched = KernelHost.onMain { Robolectric.buildActivity(WatchedActivity::class.java).setup().get() }
        assertEquals(ConnectorStatus.KernelAppNotInstalled.code, client.startTransaction(watched, sale)!!.first()!!.statusCode)
        assertTrue(watched.callbacks.isEmpty())
    }

    /**
     * The stub answers custom info with a SendInfo progress reply that echoes the text as
     * acquirerCustomInfo. Both cancels get an Abort outcome.
     */
    @Test
    fun merchantInfoAndCancelsGetTheKernelsAnswers() = runBlocking {
        KernelHost.start(app)
        assertEquals("table 7", client.sendMerchantCustomInfo(app, "table 7").firstOnes(1).single().acquirerCustomInfo)
        assertEquals("Abort", client.cancelTransaction(app)!!.finalStatus)
        assertEquals("Abort", client.cancelPayByLink(app, sale)!!.finalStatus)

        KernelHost.start(app, kernelInstalled = false)
        // With the kernel missing, cancelTransaction still returns a response, a Failure carrying
        // KernelAppNotInstalled, rather than null.
        val refused: TransactionResponseMessage = client.cancelTransaction(app)!!
        assertEquals("Failure", refused.action)
        assertEquals(ConnectorStatus.KernelAppNotInstalled.code, refused.statusCode)
    }

    @Test
    fun prepareReportsEachStepUpToPrepareDone() = runBlocking {
        KernelHost.start(app)
        // The stub replies with each PrepareStatus code in order. Taking exactly six and comparing
        // with all entries requires PrepareStatus to have six entries.
        val steps = client.prepare(app).firstOnes(6).map { it.statusCode }
        assertEquals(PrepareStatus.entries.map { it.code }, steps)
    }

    @Test
    fun foregroundModeIsEnteredAndExitedAndRemembered() = runBlocking {
        KernelHost.start(app)
        // The stub's first enter request answers Entered. A second enter without an exit would
        // answer ForegroundServiceAlreadyActive.
        assertEquals(ForegroundServiceStatus.ForegroundServiceEntered.code, client.setForegroundService(true, app).statusCode)
        // The chosen mode is stored as the string "true" or "false" under
        // FOREGROUND_SERVICE_ENABLED.
        assertEquals("true", Preferences.getInstance(app).getString(app, "FOREGROUND_SERVICE_ENABLED"))
        assertEquals(ForegroundServiceStatus.ForegroundServiceExited.code, client.setForegroundService(false, app).statusCode)
        assertEquals("false", Preferences.getInstance(app).getString(app, "FOREGROUND_SERVICE_ENABLED"))
    }
}
