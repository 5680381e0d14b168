/*
 * Sends a status code, an SDK version string and optional string extras across a Parcel through a
 * hand-written Parceler that fixes the field layout. write emits a presence flag and then the
 * code, the version, and a size (-1 for null) followed by key/value pairs. create must read these
 * back in exactly that order.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class KiCSdkVersionResponseMessage(val statusCode: Int? = null,
                                        val kicSdkVersion: String = "",
                                        // extras: any more data can be added here.
                                        val extras: Map<String, String>? = null) : Parcelable {
    companion object : Parceler<KiCSdkVersionResponseMessage> {
        override fun create(parcel: Parcel): KiCSdkVersionResponseMessage {
            // A flag of 0 means no code follows; any other flag reads the next int as the code.
            val statusCode: Int? = if(parcel.readInt() == 0) null else  parcel.readInt()
            val version: String = parcel.readString().orEmpty()
            val extrasDataSize = parcel.readInt()
            // The -1 marker keeps null extras apart from an empty map, which is written as size 0;
            // for example, {"a":"b"} is written as 1, "a", "b".
            val extrasMap: Map<String, String>? = if (extrasDataSize == -1) {
                null
            } else {
                buildMap {
                    for (x in 0 until extrasDataSize) {
                        // A null key or value becomes "", and a duplicate key keeps the later
                        // value.
                        this.put(parcel.readString().orEmpty(), parcel.readString().orEmpty())

                    }
                }
            }
            return KiCSdkVersionResponseMessage(
                    statusCode = statusCode,
                    kicSdkVersion = version,
                    extras = extrasMap
            )
        }

        override fun KiCSdkVersionResponseMessage.write(parcel: Parcel, flags: Int) {
            with(parcel) {
                if (statusCode == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeInt(statusCode)
                }
                writeString(kicSdkVersion)

                if (extras == null) {
                    writeInt(-1)
                } else {
                    writeInt(extras.size)
                    with(extras.entries) {
                        forEach {
                            writeString(it.key)
                            writeString(it.value)
                        }
                    }
                }
            }
        }
    }
}
