/*
 * Carries a transaction result across a process boundary as a Parcelable, using a hand-written
 * Parceler instead of the generated one. write puts the fields into the parcel in a fixed order,
 * and create reads them back in exactly that order, so a change to one must be mirrored in the
 * other. Each nullable or collection field is preceded by a marker or count that tells create how
 * many values follow.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class TransactionResponseMessage(
    val transactionId: String = "",
    val finalStatus: String? = null,
    val receipt: String = "",
    val action: String = "",
    val statusCode: Int? = null,
    val acquirerCustomInfo: String = "",
    val displayMessagesList: List<DisplayMessage> = listOf(),
    val cvm: String = "",
    val extras: Map<String, String>? = null
) : Parcelable {
    companion object: Parceler<TransactionResponseMessage> {
        override fun create(parcel: Parcel): TransactionResponseMessage {
            // Non-null String fields fall back to an empty string whenever the parcel yields null.
            val transactionId = parcel.readString() ?: ""
            // A null finalStatus written by writeString comes back as null.
            val finalStatus = parcel.readString()
            val receipt = parcel.readString() ?: ""
            val action = parcel.readString() ?: ""
            // statusCode carries a presence flag: 200 is written as 1 then 200, and null as a
            // single 0, so a second int is read only after a non-zero flag.
            val statusCode = if (parcel.readInt() == 0) {
                null
            } else {
                parcel.readInt()
            }
            val acquirerCustomInfo = parcel.readString() ?: ""
            // The list is written as its size followed by each entry's own parcel form, which the
            // DisplayMessage(parcel) constructor must consume exactly.
            val displayMessagesListSize = parcel.readInt()
            val displayMessagesList = arrayListOf<DisplayMessage>()
            for (i in 0 until displayMessagesListSize) {
                displayMessagesList.add(DisplayMessage(parcel))
            }
            val cvm = parcel.readString() ?: ""
            val extrasMapSize = parcel.readInt()
            // A size of -1 marks a null map, keeping it distinct from an empty map, which is
            // written as 0.
            val extras: Map<String, String>? = if (extrasMapSize == -1) {
                null
            } else {
                // linkedMapOf keeps entries in the order they were written, and a repeated key
                // keeps its last value.
                val extrasAsMap = linkedMapOf<String, String>()
                for (i in 0 until extrasMapSize) {
                    val extrasKey = parcel.readString() ?: ""
                    val extrasValue = parcel.readString() ?: ""
                    extrasAsMap[extrasKey] = extrasValue
                }
                extrasAsMap
            }
            return TransactionResponseMessage(
                transactionId,
                finalStatus,
                receipt,
                action,
                statusCode,
                acquirerCustomInfo,
                displayMessagesList,
                cvm,
                extras
            )
        }

        /**
         * flags is passed unchanged to each display message's writeToParcel.
         */
        override fun TransactionResponseMessage.write(parcel: Parcel, flags: Int) {
            parcel.writeString(transactionId)
            parcel.writeString(finalStatus)
            parcel.writeString(receipt)
            parcel.writeString(action)
            if (statusCode == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(statusCode)
            }
            parcel.writeString(acquirerCustomInfo)
            parcel.writeInt(displayMessagesList.size)
            displayMessagesList.forEach {
                it.writeToParcel(parcel, flags)
            }
            parcel.writeString(cvm)
            if (extras == null) {
                parcel.writeInt(-1)
            } else {
                parcel.writeInt(extras.size)
                for ((key, value) in extras) {
                    parcel.writeString(key)
                    parcel.writeString(value)
                }
            }
        }
    }
}
