/*
 * Carries an optional status code and an optional map of string extras between processes, using a
 * custom Parceler so a null and an empty value stay distinct after a round trip. create reads the
 * fields in exactly the order write emits them, so the two methods must always change together.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

/**
 * Parcel layout: a presence flag (0 = null, 1 = present) followed by the status code,
 * then the extras size (-1 = null) followed by that many key/value string pairs.
 */
@Parcelize
data class UnenrollDeviceResponseMessage (

    val statusCode: Int? = null,
    val extras: Map<String, String>? = null

) : Parcelable {

    companion object : Parceler<UnenrollDeviceResponseMessage> {

        override fun create(parcel: Parcel): UnenrollDeviceResponseMessage {

            // The flag is read first, and a second int is consumed only when it is nonzero; a null
            // status takes one int in the parcel and a present one takes two.
            val status = if (parcel.readInt() == 0) null else parcel.readInt()
            val extrasMapSize = parcel.readInt()
            val extras = if (extrasMapSize == -1) {
                null
            } else {
                val map: MutableMap<String, String> = mutableMapOf()
                repeat(extrasMapSize) {
                    // A null string read from the parcel becomes "", so a missing key or value
                    // comes back as an empty string.
                    val key = parcel.readString() ?: ""
                    val value = parcel.readString() ?: ""
                    map[key] = value
                }
                map
            }

            return UnenrollDeviceResponseMessage(status, extras)
        }

        override fun UnenrollDeviceResponseMessage.write(parcel: Parcel, flags: Int) {

            // A present status of 0 is still written after flag 1, so it is not confused with
            // null.
            if (statusCode == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(statusCode)
            }

            if (extras == null) {
                parcel.writeInt(-1)
            } else {
                parcel.writeInt(extras.size)
                extras.forEach { (key, value) ->
                    parcel.writeString(key)
                    parcel.writeString(value)
                }
            }
        }
    }
}
