package com.pelvinex.kic.sdk.connector

import android.app.Activity
import com.pelvinex.kic.sdk.common.ipc.ButtonProperties
import com.pelvinex.kic.sdk.connector.data.EnrollmentConfig
import com.pelvinex.kic.sdk.connector.data.MerchantConfig
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.connector.service.EnrollCallback
import com.pelvinex.kic.sdk.connector.service.KiCThinClient
import com.pelvinex.kic.sdk.connector.service.VACThinClient
import com.pelvinex.kic.sdk.connector.data.TransactionConfig
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

/**
 * A merchant app's use of the SDK against the kernel stand-in, printing what each call returns.
 * Run: mvn -B install -DskipTests && mvn -B -pl connector surefire:test -Dtest=MerchantAppExample
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MerchantAppExample {
    private fun show(job: String, result: Any?) = println("$job -> $result")

    private suspend fun <T> call(job: String, block: suspend () -> T) =
        show(job, try { withTimeoutOrNull(10_000) { block() } ?: "no answer in 10 s" } catch (e: Exception) { e })

    @Test
    fun merchantApp() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        KernelHost.start(app)
        val activity = KernelHost.onMain { Robolectric.buildActivity(Activity::class.java).setup().get() }
        val client = KiCThinClient.getInstance()

        show("getKernelAppPackageName", client.getKernelAppPackageName())
        call("isKernelAppInstalled") { client.isKernelAppInstalled(app) }
        call("doBindService") { client.doBindService(app) }
        show("isServiceBound", client.isServiceBound())
        call("startUpSdk") { client.startUpSdk(app) }
        call("getKiCEligibility") { client.getKiCEligibility(app) }
        call("getKiCSdkVersion") { client.getKiCSdkVersion(app) }
        call("init") {
            client.init(app, MerchantConfig("https://acquirer.example", "merchants", serverEncPub = "enc-pub",
                serverAuthPub = "auth-pub", isoLanguage = "English", isoCountry = "US", extras = mapOf("terminal" to "T1")))
        }
        call("enrollDevice") { client.enrollDevice(app, EnrollmentConfig("vac-device-1", "kid-1")) }
        call("getTransactionConfig") { client.getTransactionConfig(app) }
        call("prepare") { client.prepare(app).take(6).toList() }
        KernelHost.onMain { client.registerActivityForNFC(activity) }
        client.setButtonProperties(listOf(ButtonProperties("Cancel", 10, 20, 100, 40)))
        val sale = Transaction(amount = "12.50", tip = "1.00", transactionType = "Payment", merchantTransactionID = "order-42")
        call("startTransaction") { client.startTransaction(activity, sale)?.take(2)?.toList() }
        call("sendMerchantCustomInfo") { client.sendMerchantCustomInfo(app, "table 7").take(1).toList() }
        call("cancelTransaction") { client.cancelTransaction(app) }
        call("cancelPayByLink") { client.cancelPayByLink(app, sale) }
        KernelHost.onMain { client.unregisterActivityForNFC(activity) }
        call("setForegroundService(true)") { client.setForegroundService(true, app) }
        call("setForegroundService(false)") { client.setForegroundService(false, app) }
        call("migrateDeviceToKernelServiceApp") { client.migrateDeviceToKernelServiceApp(app) }
        call("VACThinClient.enrollDevice") {
            VACThinClient.getInstance().enrollDevice(app, EnrollmentConfig("vac-device-1", "kid-1"), object : EnrollCallback {
                override fun onSuccess(transactionConfig: TransactionConfig) = show("  EnrollCallback.onSuccess", transactionConfig)
                override fun onError(status: String) = show("  EnrollCallback.onError", status)
            })
        }
        call("unenrollDevice") { client.unenrollDevice(app, "vac-device-1") }
        call("unbindKernelService") { client.unbindKernelService(app) }
        show("isServiceBound", client.isServiceBound())
    }
}
