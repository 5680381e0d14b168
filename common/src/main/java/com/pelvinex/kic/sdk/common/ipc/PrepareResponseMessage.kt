/*
 * Carries an optional status code for the prepare response, and a hand-written Parceler encodes
 * the nullable Int as a presence flag followed by the value.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable

import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class PrepareResponseMessage(var statusCode: Int? = null) : Parcelable {
    companion object : Parceler<PrepareResponseMessage> {
        override fun PrepareResponseMessage.write(parcel: Parcel, flags: Int) {
            // Null writes just [0], while 200 writes [1, 200]. create reads the flag first and
            // only then the value, so both sides must keep this order.
            if (statusCode == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(statusCode!!)
            }
        }

        override fun create(parcel: Parcel): PrepareResponseMessage = PrepareResponseMessage(
            statusCode = if (parcel.readInt() == 0) null else parcel.readInt()
        )
    }
}
