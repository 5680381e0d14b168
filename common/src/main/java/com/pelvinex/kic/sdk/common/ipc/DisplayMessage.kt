/*
 * Pairs a message id with a message time as a Parcelable, using a CREATOR companion rather than a
 * Parceler.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable

class DisplayMessage(var messageId: String = "", var messageTime: String = "") : Parcelable {

    /**
     * Reads the id and then the time, the order writeToParcel uses, and turns a null string into
     * an empty one.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(messageId)
        parcel.writeString(messageTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DisplayMessage> {
        override fun createFromParcel(parcel: Parcel): DisplayMessage {
            return DisplayMessage(parcel)
        }

        override fun newArray(size: Int): Array<DisplayMessage?> {
            return arrayOfNulls(size)
        }
    }
}
