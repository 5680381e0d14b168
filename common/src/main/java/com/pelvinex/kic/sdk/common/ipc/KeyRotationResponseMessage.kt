package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

/**
 * A [Parcelable] class that holds the result of a key rotation operation
 * @property keyRotationCerts string for the certs
 * @property statusCode [Int] holds the status code
 * @property extras additional parameters in [Map] of [String]:[String] pairs
 */
@Parcelize
data class KeyRotationResponseMessage(
    val keyRotationCerts: String = "",
    val statusCode: Int? = null,
    val extras: Map<String, String>? = null
) : Parcelable {
    companion object : Parceler<KeyRotationResponseMessage> {
        /**
         [Parceler] Converts key rotation response message from a [Parcel]
       @param parcel [Parcel]
         @receiver [KeyRotationResponseMessage]
        @return [KeyRotationResponseMessage]
         */
        override fun create(parcel: Parcel): KeyRotationResponseMessage {
            val keyRotationCerts: String = parcel.readString() ?: ""
            // A leading flag of 0 means no status code follows; any other value means the next int
            // is the code. This keeps a null code apart from a real 0.
            val statusCode: Int? = if (parcel.readInt() == 0) null else parcel.readInt()
            // A size of -1 marks a null map, while 0 gives an empty map, so null and empty survive
            // the round trip as different values.
            val size: Int = parcel.readInt()
            val extras: Map<String, String>? =
                if (size == -1) null else LinkedHashMap<String, String>().apply {
                    // A repeated key keeps the last value read, so the result can hold fewer
                    // entries than size.
                    repeat(size) {
                        // A null key or value read back becomes the empty string.
                        val key: String = parcel.readString() ?: ""
                        val value: String = parcel.readString() ?: ""
                        set(key, value)
                    }
                }
            return KeyRotationResponseMessage(keyRotationCerts, statusCode, extras)
        }

        /**
         * [Parceler] Writes the key rotation response message
         @param parcel [Parcel]
         @receiver  [KeyRotationResponseMessage]
         @param flags [Int] reserved
         */
        override fun KeyRotationResponseMessage.write(parcel: Parcel, flags: Int) = with(parcel) {
            writeString(keyRotationCerts)
            // Write order must match create: certs, the presence flag and code, then the size and
            // key/value pairs.
            statusCode?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            extras?.let { map ->
                writeInt(map.size)
                map.forEach {
                    writeString(it.key)
                    writeString(it.value)
                }
            } ?: writeInt(-1)
        }
    }
}
