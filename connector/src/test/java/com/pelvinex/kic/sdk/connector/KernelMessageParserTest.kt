package com.pelvinex.kic.sdk.connector

import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.PARCELABLE_KERNEL_MERCHANT_TRANSACTION
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KernelMessageParserTest {
    @Test
    fun readsTheReplyUnderItsKeyAndFallsBackWithoutIt() {
        val reply = Bundle().apply {
            putParcelable(PARCELABLE_KERNEL_MERCHANT_TRANSACTION, TransactionResponseMessage(transactionId = "tx-9", statusCode = 2))
        }
        assertEquals("tx-9", KernelMessageParser.parseTransactionResponseMessage(reply).transactionId)
        assertEquals(TransactionResponseMessage(), KernelMessageParser.parseTransactionResponseMessage(Bundle()))
        assertNull(KernelMessageParser.parseEnterForegroundServiceResponseMessage(Bundle()))
    }
}
