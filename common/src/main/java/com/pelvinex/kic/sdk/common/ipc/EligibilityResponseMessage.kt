/*
 * Carries an eligibility result across Android IPC as a Parcelable, with a hand-written Parceler
 * that fixes the parcel layout. write emits the map entry count, then for each entry its key,
 * program count and program ints, then a presence flag for statusCode, then the extras size or -1
 * followed by key/value pairs. create reads these values back in exactly the same order, so any
 * change to one side must be mirrored in the other or every later read goes out of step.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class EligibilityResponseMessage(
    val eligibilityMap: Map<String, Set<Int>> = emptyMap(),
    val statusCode: Int? = null,
    val extras: Map<String, String>? = null
) : Parcelable {

    internal companion object : Parceler<EligibilityResponseMessage> {
        override fun create(parcel: Parcel): EligibilityResponseMessage {
            val map = mutableMapOf<String, Set<Int>>()
            val entryCount = parcel.readInt()
            repeat(entryCount) {
                // A null key is stored as "", so two null keys collapse into one entry, and the
                // later entry replaces the earlier one.
                val key = parcel.readString()?: ""
                val qualifiedProgramsSize = parcel.readInt()
                val qualifiedPrograms = mutableSetOf<Int>()
                repeat(qualifiedProgramsSize) {
                    qualifiedPrograms.add(parcel.readInt())
                }
                map[key]=qualifiedPrograms
            }
            // Flag 0 means there is no code; any other flag means the next int is the code, so
            // ints 1, 200 give statusCode 200.
            val code = if(parcel.readInt()==0) null else  parcel.readInt()
            // A size of -1 marks absent extras
            val extrasSize = parcel.readInt()
            val extras = if(extrasSize==-1) null else {
                val extrasMap = mutableMapOf<String, String>()
                repeat(extrasSize) {
                    // Null keys or values become "", and a repeated key keeps its last value.
                    val key = parcel.readString() ?: ""
                    val value = parcel.readString() ?: ""
                    extrasMap[key] = value
                }
                extrasMap
            }
            return EligibilityResponseMessage(map,code,extras)
        }

        override fun EligibilityResponseMessage.write(parcel: Parcel, flags: Int) {
            val message = this
            // Each program set is written in its iteration order behind a count, so create knows
            // how many ints to read into its own set.
            parcel.writeInt(message.eligibilityMap.size)
            message.eligibilityMap.forEach { (key, programs) ->
                parcel.writeString(key)
                parcel.writeInt(programs.size)
                programs.forEach { program ->
                    parcel.writeInt(program)
                }
            }

            // Writing flag 1 before the code tells create that a second int follows.
            if(message.statusCode==null) parcel.writeInt(0) else {parcel.writeInt(1)
                parcel.writeInt(message.statusCode)
            }
            if (message.extras == null) parcel.writeInt(-1) else {
                parcel.writeInt(message.extras.size)
                message.extras.forEach { (k, v) ->
                    parcel.writeString(k)
                    parcel.writeString(v)
                }
            }
        }
    }


}
