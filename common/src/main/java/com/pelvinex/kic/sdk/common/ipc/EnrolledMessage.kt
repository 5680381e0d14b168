/*
 * Carries enrollment data across IPC, including a nested AboutMerchant, using a custom Parceler.
 * write emits three strings, then lets AboutMerchant write itself into the same parcel, then the
 * extras as a size or -1 followed by key/value pairs. create reads them back in that order. The
 * AboutMerchant read must consume exactly what its write produced, or the extras size that follows
 * is read from the wrong position.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class EnrolledMessage(
    val deviceAuthPubKID: String = "",
    val xViaHint: String = "",
    val xRandomValue: String = "",
    val aboutMerchant: AboutMerchant = AboutMerchant(),
    val extras: Map<String, String>? = null
) : Parcelable {

    internal companion object : Parceler<EnrolledMessage> {
        override fun create(parcel: Parcel): EnrolledMessage {
            // A null string in the parcel becomes "", matching the non-null defaults.
            val deviceAuthPubKID = parcel.readString() ?: ""
            val xViaHint = parcel.readString() ?: ""
            val xRandomValue = parcel.readString() ?: ""
            val aboutMerchant = AboutMerchant.create(parcel)
            // A size of -1 marks absent extras
            val mapSize = parcel.readInt()
            val map = if (mapSize == -1) null else {
                val map = mutableMapOf<String, String>()
                repeat(mapSize) {
                    // Null keys or values become "", and a repeated key keeps its last value.
                    val key = parcel.readString() ?: ""
                    val value = parcel.readString() ?: ""
                    map[key] = value
                }
                map
            }
            return EnrolledMessage(deviceAuthPubKID, xViaHint, xRandomValue, aboutMerchant, map)
        }

        override fun EnrolledMessage.write(parcel: Parcel, flags: Int) {
            val message = this
            parcel.writeString(message.deviceAuthPubKID)
            parcel.writeString(message.xViaHint)
            parcel.writeString(message.xRandomValue)
            // The merchant data goes inline with no length prefix, passing on the caller's flags,
            // so create reads it straight from the stream in this position.
            message.aboutMerchant.writeToParcel(parcel, flags)
            if (message.extras == null) {
                parcel.writeInt(-1)
            } else {
                parcel.writeInt(message.extras.size)
                message.extras.forEach { (k, v) ->
                    parcel.writeString(k)
                    parcel.writeString(v)
                }
            }
        }


    }
}
