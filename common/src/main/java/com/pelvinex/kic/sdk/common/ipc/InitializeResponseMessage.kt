/*
 * Carries the reply to an initialize call across a Parcel as a list of certificate strings, an
 * optional error text and an optional string map. The companion Parceler writes these in one fixed
 * order, and create must read them back in exactly that order.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

/**
 * Implementation class for response arguments arising from a call to
 * initialize. Note: embedded through call to companion object.
 */
@Parcelize
data class InitializeResponseMessage(
    /** Populates deviceCerts. */
    val deviceCerts: List<String> = emptyList(),
    /** Populates errorMessage. */
    val errorMessage: String? = null,
    /** Populates extras. */
    val extras: MutableMap<String, String>? = null
) : Parcelable {

    /** Note: embedded through call to companion object. */
    companion object : Parceler<InitializeResponseMessage> {

        /**
         * A null string read from the parcel becomes an empty string, so null certificates, keys
         * or values come back as "".
         */
        override fun create(parcel: Parcel) =
            InitializeResponseMessage(
                mutableListOf<String>().apply {
                    // The certificate count is read first, then one string per certificate.
                    repeat(parcel.readInt()) {
                        add(parcel.readString() ?: "")
                    }
                },
                if (parcel.readInt() == 0) null else parcel.readString(),
                parcel.readInt().let { size ->
                    // A size of -1 marks a null map
                    if (size == -1) null
                    else LinkedHashMap<String, String>().apply {
                        repeat(size) {
                            val key = parcel.readString() ?: ""
                            val value = parcel.readString() ?: ""
                            put(key, value)
                        }
                    }
                }
            )

        override fun InitializeResponseMessage.write(parcel: Parcel, flags: Int) {
            parcel.writeInt(deviceCerts.size)
            for (element in deviceCerts) {
                parcel.writeString(element)
            }
            // A flag of 0 means no error and 1 means an error string follows, so null and "" stay
            // distinct.
            if (errorMessage == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeString(errorMessage)
            }
            if (extras == null) {
                parcel.writeInt(-1)
            } else {
                // For example, {"a":"1"} is written as 1, "a", "1", and create rebuilds it into a
                // LinkedHashMap in that same order.
                parcel.writeInt(extras.size)
                for (entry in extras) {
                    parcel.writeString(entry.key)
                    parcel.writeString(entry.value)
                }
            }
        }
    }
}
