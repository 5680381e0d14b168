/*
 * Describes a module by name, spec version, checksum and software version, and moves it through a
 * Parcel as four strings in a fixed order.
 */
package com.pelvinex.kic.sdk.common.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class ModuleChecksum (

    val name: String                                    = "",
    val specVersion: String                             = "",
    val checksum: String                                = "",
    val softwareVersion: String                         = ""

) : Parcelable {

    companion object : Parceler<ModuleChecksum> {

        override fun create(parcel: Parcel): ModuleChecksum {

            /**
             * deserializes from the parcel object
             */
            val name = parcel.readString() ?: ""
            // All fields are positional strings, so reordering a read here or a write below swaps
            // values without any error.
            val specVersion = parcel.readString() ?: ""
            // A null read falls back to "", which matches the constructor defaults.
            val checksum = parcel.readString() ?: ""
            val softwareVersion = parcel.readString() ?: ""

            return ModuleChecksum(name, specVersion, checksum, softwareVersion)
        }

        override fun ModuleChecksum.write(parcel: Parcel, flags: Int) {

            /**
             * serializes the module checksum object
             */
            parcel.writeString(name)
            parcel.writeString(specVersion)
            parcel.writeString(checksum)
            parcel.writeString(softwareVersion)
        }
    }
}
