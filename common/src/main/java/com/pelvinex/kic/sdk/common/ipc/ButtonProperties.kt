/*
 * Describes a named button by position and size in dp, and moves it across a Parcel with a custom
 * Parceler.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class ButtonProperties(val name: String = "", val xPosition: Int = 0, val yPosition: Int = 0, val widthInDp: Int = 0, val heightInDp: Int = 0) : Parcelable {

    companion object : Parceler<ButtonProperties> {

        override fun ButtonProperties.write(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            parcel.writeInt(xPosition)
            parcel.writeInt(yPosition)
            parcel.writeInt(widthInDp)
            parcel.writeInt(heightInDp)
        }

        /**
         * Kotlin evaluates the arguments left to right, so the four ints are read as x, y, width,
         * then height, matching the write order.
         */
        override fun create(parcel: Parcel): ButtonProperties = ButtonProperties(parcel.readString() ?: "", parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt())
    }
}
