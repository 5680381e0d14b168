/*
 * Carries a transaction request's fields across process boundaries as a Parcelable, with a
 * hand-written Parceler in place of generated parceling. The write and create methods must agree
 * on field order: the plain strings, the transaction type's value, the merchant block, the button
 * list prefixed by its count, then two optional maps, each prefixed by a size or -1. Null strings
 * read back become empty strings, so the string fields never come back as null after a round trip.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import com.pelvinex.kic.sdk.common.status.TransactionType
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class TransactionMessage(
    val amount: String = "",
    val cashback: String = "",
    val tip: String = "",
    val transactionType: TransactionType = TransactionType.PAYMENT,
    val aboutMerchant: AboutMerchant = AboutMerchant(),
    val merchantTransactionId: String = "",
    val merchantInfo: String = "",
    val isoLanguage: String = "English",
    val isoCountry: String = "US",
    val buttonProperties: List<ButtonProperties> = listOf(ButtonProperties()),
    val additionalDetails: Map<String, String>? = null,
    val additionalServices: Map<String, String>? = null
) : Parcelable {

    companion object : Parceler<TransactionMessage> {
        override fun TransactionMessage.write(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeString(amount)
                writeString(cashback)
                writeString(tip)
                // The type travels as its value string, and create hands that string, or an empty
                // string if it was null, to TransactionType.from.
                writeString(transactionType.value)
                // The merchant block is written inline with no length or marker before it, so
                // create must call AboutMerchant.create at exactly this position.
                aboutMerchant.writeToParcel(parcel, flags)
                writeString(merchantTransactionId)
                writeString(merchantInfo)
                writeString(isoLanguage)
                writeString(isoCountry)
                // The count comes first so create knows how many buttons to read; the default
                // single-button list writes 1 and then one button.
                writeInt(buttonProperties.size)
                buttonProperties.forEach {
                    with(ButtonProperties) {
                        it.write(parcel, flags)
                    }
                }
                // A size of -1 marks a null map
                if (additionalDetails == null) {
                    writeInt(-1)
                } else {
                    writeInt(additionalDetails.size)
                    // Entries go out as alternating key and value strings, so a map of "a" to "1"
                    // becomes 1, "a", "1".
                    for ((k, v) in additionalDetails) {
                        writeString(k)
                        writeString(v)
                    }
                }
                // An empty map writes 0 and reads back as an empty map, which stays distinct from
                // null's -1.
                if (additionalServices == null) {
                    writeInt(-1)
                } else {
                    writeInt(additionalServices.size)
                    for ((k, v) in additionalServices) {
                        writeString(k)
                        writeString(v)
                    }
                }
            }
        }

        override fun create(parcel: Parcel): TransactionMessage {
            with(parcel) {
                // let exposes the parcel as it for the nested AboutMerchant and ButtonProperties
                // readers.
                return let {
                    // Arguments are positional and follow the write order, so reordering either
                    // side shifts every later field.
                    TransactionMessage(
                        readString() ?: "",
                        readString() ?: "",
                        readString() ?: "",
                        TransactionType.from(readString() ?: ""),
                        AboutMerchant.create(it),
                        readString() ?: "",
                        readString() ?: "",
                        readString() ?: "",
                        readString() ?: "",
                        mutableListOf<ButtonProperties>().apply {
                            val buttonCount = readInt()
                            // repeat does nothing for a zero or negative count, so the list then
                            // comes back empty.
                            repeat(buttonCount) { _ ->
                                add(ButtonProperties.create(it))
                            }
                        },
                        readInt().let { len ->
                            if (len == -1) {
                                null
                            } else {
                                mutableMapOf<String, String>().apply {
                                    repeat(len) {
                                        // Kotlin evaluates arguments left to right, so the key is
                                        // read before its value, as written.
                                        put(readString() ?: "", readString() ?: "")
                                    }
                                }
                            }
                        },
                        readInt().let {len ->
                            if(len == -1) {
                                null
                            } else {
                                mutableMapOf<String, String>().apply {
                                    repeat(len) {
                                        put(readString() ?: "", readString() ?: "")
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}
