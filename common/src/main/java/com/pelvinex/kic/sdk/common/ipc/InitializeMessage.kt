package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

/**
 * Message class for request arguments passed in a call to initialize. Note:
 * embedded through call to companion object.
 */
@Parcelize
class InitializeMessage(
    /** Populates serverAuthenticationUrl. */
    val serverAuthenticationUrl: String,
    /** Populates serverNameSpace. */
    val serverNameSpace: String? = null,
    /** Populates isoCountry. */
    val isoCountry: String,
    /** Populates isoLanguage. */
    val isoLanguage: String,
    /** Populates encKey. */
    val encKey: String,
    /** Populates authKey. */
    val authKey: String,
    /** Populates aboutMerchant. */
    val aboutMerchant: AboutMerchant,
    /** Populates extras. */
    val extras: MutableMap<String, String>? = null
) : Parcelable {

    /** Note: embedded through call to companion object. */
    companion object : Parceler<InitializeMessage> {

        /**
         * Fields are read in exactly the order write() emits them, so the two must change
         * together. Any null string reads back as "", so a null serverNameSpace arrives as an
         * empty string.
         */
        override fun create(parcel: Parcel) =
            InitializeMessage(
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                AboutMerchant.create(parcel),
                parcel.readInt().let { size ->
                    // A size of -1 marks a null map
                    if (size == -1) null
                    else LinkedHashMap<String, String>().apply {
                        // Each of the size entries is a key string followed by its value string,
                        // matching the loop in write().
                        repeat(size) {
                            // A null key or value becomes "". Duplicate keys cannot occur from a
                            // written map, and if they did, put() would keep the last value.
                            val key = parcel.readString() ?: ""
                            val value = parcel.readString() ?: ""
                            put(key, value)
                        }
                    }
                }
            )

        /**
         * The order here is the wire format that create() expects. Reordering breaks reading on
         * the receiving side.
         */
        override fun InitializeMessage.write(parcel: Parcel, flags: Int) {
            parcel.writeString(serverAuthenticationUrl)
            parcel.writeString(serverNameSpace)
            parcel.writeString(isoCountry)
            parcel.writeString(isoLanguage)
            parcel.writeString(encKey)
            parcel.writeString(authKey)
            // AboutMerchant writes its own fields in the middle of the stream, and
            // AboutMerchant.create() must consume exactly those.
            aboutMerchant.writeToParcel(parcel, flags)
            // -1 distinguishes a null map from an empty one, which writes 0 and reads back as an
            // empty map.
            if (extras == null) {
                parcel.writeInt(-1)
            } else {
                parcel.writeInt(extras.size)
                for (entry in extras) {
                    parcel.writeString(entry.key)
                    parcel.writeString(entry.value)
                }
            }
        }
    }
}
