package com.pelvinex.kic.sdk.common

import android.os.Parcel
import com.pelvinex.kic.sdk.common.ipc.AboutMerchant
import com.pelvinex.kic.sdk.common.ipc.DisplayMessage
import com.pelvinex.kic.sdk.common.ipc.EnrolledMessage
import com.pelvinex.kic.sdk.common.ipc.KeyRotationMessage
import com.pelvinex.kic.sdk.common.ipc.MESSAGE
import com.pelvinex.kic.sdk.common.ipc.TransactionConfig
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.PrepareStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import kotlinx.parcelize.Parceler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonMessagesTest {

    /**
     * Rewinds to position 0 so create reads from the start, and recycles the parcel even when
     * writing or reading throws.
     */
    private fun <T> Parceler<T>.roundTrip(message: T): T {
        val parcel = Parcel.obtain()
        try {
            message.write(parcel, 0)
            parcel.setDataPosition(0)
            return create(parcel)
        } finally {
            parcel.recycle()
        }
    }

    /**
     * A shared fixture, so both nested-merchant checks compare the same six fields.
     */
    private val merchant = AboutMerchant(42, "com.merchant.app", "FOREGROUND", "vac-1", 1234L, "25.06.20")

    private fun assertSameMerchant(actual: AboutMerchant) {
        // Comparing the fields as one list shows every mismatched merchant field in a single
        // failure.
        assertEquals(listOf(42, "com.merchant.app", "FOREGROUND", "vac-1", 1234L, "25.06.20"),
            listOf(actual.pid, actual.packageName, actual.state, actual.vacDeviceId, actual.timestamp,
                actual.sdkVersion))
    }

    @Test
    fun messagesComeBackFromTheirParcelersWithNestedAboutMerchant() {
        val enrolled = EnrolledMessage.roundTrip(EnrolledMessage("kid", "hint", "random", merchant, mapOf("k" to "v")))
        assertEquals(listOf("kid", "hint", "random"), listOf(enrolled.deviceAuthPubKID, enrolled.xViaHint, enrolled.xRandomValue))
        assertEquals(mapOf("k" to "v"), enrolled.extras)
        assertSameMerchant(enrolled.aboutMerchant)

        val rotation = KeyRotationMessage.roundTrip(KeyRotationMessage(
            "auth", "enc", "https://server", "certs", "com.merchant.app", "kid", "vac-1", "krCerts", "payload", "ns", merchant))
        assertEquals(listOf("auth", "enc", "https://server", "certs", "com.merchant.app", "kid", "vac-1", "krCerts", "payload", "ns"),
            with(rotation) { listOf(serverAuthPub, serverEncPub, serverBaseURL, serverCerts, packageName, kid, vacDeviceId, keyRotationCerts, signedPayload, serverNameSpace) })
        assertSameMerchant(rotation.aboutMerchant)
    }

    @Test
    fun nullFieldsKeepTheirMarkersAcrossTheParcel() {
        // Sets statusCode to 112 with a one-item list and null extras, to check the -1 marker
        // after the nested message.
        val response = TransactionResponseMessage.roundTrip(TransactionResponseMessage(
            transactionId = "tx-1", statusCode = 112, displayMessagesList = listOf(DisplayMessage("M1", "3")), extras = null))
        assertEquals("tx-1", response.transactionId)
        assertEquals(112, response.statusCode)
        assertEquals("M1", response.displayMessagesList.single().messageId)
        assertNull(response.extras)

        // Leaves statusCode null to exercise the 0 presence flag, while the extras after it must
        // still read correctly.
        val noStatus = TransactionResponseMessage.roundTrip(TransactionResponseMessage(cvm = "PIN", extras = mapOf("a" to "b")))
        assertNull(noStatus.statusCode)
        assertEquals("PIN", noStatus.cvm)
        assertEquals(mapOf("a" to "b"), noStatus.extras)

        // Code 89 with no config checks the config flag of 0; the next case has a null status and
        // a present config.
        val noConfig = TransactionConfigResponseMessage.roundTrip(TransactionConfigResponseMessage(89, null, mapOf("a" to "b")))
        assertNull(noConfig.transactionConfig)
        assertEquals(mapOf("a" to "b"), noConfig.extras)
        val config = TransactionConfigResponseMessage.roundTrip(TransactionConfigResponseMessage(null, TransactionConfig(listOf("978"))))
        assertEquals(listOf("978"), config.transactionConfig!!.currencyCodes)
    }

    @Test
    fun statusesAndMessagesAreFoundByCode() {
        assertEquals(ConnectorStatus.PlayProtectOrVerifyAppDisabled, ConnectorStatus.fromCode(97))
        assertEquals(PrepareStatus.PrepareDone, PrepareStatus.fromCode(75))
        assertEquals(TransactionStatus.PosStateComplete, TransactionStatus.fromCode(120))
        // Expects no PrepareStatus entry for code 76.
        assertNull(PrepareStatus.fromCode(76))
        assertEquals(17002, MESSAGE.ENTER_FOREGROUND_SERVICE_RESPONSE.code)
        // Fails if two MESSAGE entries share a code, because the set would then be smaller than
        // the entry list.
        assertEquals(MESSAGE.entries.size, MESSAGE.entries.map { it.code }.toSet().size)
    }
}
