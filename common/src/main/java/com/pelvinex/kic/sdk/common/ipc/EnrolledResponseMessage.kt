/*
 * Carries an enrollment response across process boundaries as a Parcelable, with a hand-written
 * Parceler in the companion in place of the generated one. write lays out the twelve properties in
 * declaration order. Each list is an int count followed by its strings, each nullable map is a
 * count (or -1 for null) followed by key/value string pairs, and the status code is a 0/1 presence
 * flag followed by the value. create reads back exactly that sequence, so the two methods must
 * change together, in the same order. Every count that create reads passes through readSize, which
 * rejects counts too large for the bytes still left in the parcel.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.BadParcelableException
import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

/**
 * The constructor defaults apply only to direct construction. create passes every argument, so a
 * parcel with zero buttons yields an empty supportedButtons, not the default Cancel entry.
 */
@Parcelize
data class EnrolledResponseMessage(
    val vacDeviceId: String = "",
    val currencyCodes: List<String> = emptyList(),
    val countryCodes: List<String> = emptyList(),
    val transactionTypes: List<String> = emptyList(),
    val checkSums: Map<String, String>? = emptyMap(),
    val supportedLanguages: Map<String, String>? = emptyMap(),
    val supportedCountries: Map<String, String>? = emptyMap(),
    val statusCode: Int? = null,
    val extras: Map<String, String>? = null,
    val supportedAdditionalServices: List<String> = emptyList(),
    val supportedAdditionalDetails: List<String> = emptyList(),
    val supportedButtons: List<String> = listOf("Cancel")
) : Parcelable {
    companion object : Parceler<EnrolledResponseMessage> {
        // Every written string takes at least one 4-byte length field
        private const val MIN_STRING_BYTES = 4

        /**
         * Bounds a count by the bytes remaining. Dividing dataAvail, rather than multiplying the
         * count, avoids int overflow. With 40 bytes left and 8 bytes per map entry, at most 5
         * entries pass, so a count of 6 throws. Negative counts always pass, which is how -1
         * reaches the null-map checks; a negative list count gives an empty range and so an empty
         * list.
         */
        private fun readSize(parcel: Parcel, minBytesPerItem: Int): Int {
            val size = parcel.readInt()
            if (size > parcel.dataAvail() / minBytesPerItem) {
                throw BadParcelableException("Item count $size exceeds remaining parcel data")
            }
            return size
        }

        override fun create(parcel: Parcel): EnrolledResponseMessage {
            // A null string in the parcel becomes an empty string, here and in every element read
            // below, so null never appears inside the result's strings.
            val vacDeviceId = parcel.readString() ?: ""
            // The range only sets how many times the lambda runs; (1..0) is empty, so a zero count
            // reads nothing further for this list.
            val currencyCodes = (1..readSize(parcel, MIN_STRING_BYTES)).map { parcel.readString() ?: "" }
            val countryCodes = (1..readSize(parcel, MIN_STRING_BYTES)).map { parcel.readString() ?: "" }
            val transactionTypes = (1..readSize(parcel, MIN_STRING_BYTES)).map { parcel.readString() ?: "" }

            // A map size of -1 marks a null map
            val checkSumsSize = readSize(parcel, 2 * MIN_STRING_BYTES)
            // toMap keeps the last value when a key repeats, so a parcel carrying duplicate keys
            // yields fewer entries than its count.
            val checkSums = if (checkSumsSize == -1) null else (1..checkSumsSize).map {
                Pair(
                    parcel.readString() ?: "",
                    parcel.readString() ?: ""
                )
            }.toMap()

            val supportedLanguagesSize = readSize(parcel, 2 * MIN_STRING_BYTES)
            val supportedLanguages =
                if (supportedLanguagesSize == -1) null else (1..supportedLanguagesSize).map {
                    Pair(
                        parcel.readString() ?: "",
                        parcel.readString() ?: ""
                    )
                }.toMap()

            val supportedCountriesSize = readSize(parcel, 2 * MIN_STRING_BYTES)
            val supportedCountries =
                if (supportedCountriesSize == -1) null else (1..supportedCountriesSize).map {
                    Pair(
                        parcel.readString() ?: "",
                        parcel.readString() ?: ""
                    )
                }.toMap()

            // A leading 0 flag marks a null status code
            val statusCodePresent = parcel.readInt()
            // Any non-zero flag, not only 1, is treated as present, and the next int is read as
            // the value.
            val statusCode = if (statusCodePresent == 0) null else parcel.readInt()
            val extrasSize = readSize(parcel, 2 * MIN_STRING_BYTES)
            val extras = if (extrasSize == -1) null else (1..extrasSize).map {
                Pair(
                    parcel.readString() ?: "",
                    parcel.readString() ?: ""
                )
            }.toMap()

            val supportedAdditionalServices =
                (1..readSize(parcel, MIN_STRING_BYTES)).map { parcel.readString() ?: "" }

            val supportedAdditionalDetails =
                (1..readSize(parcel, MIN_STRING_BYTES)).map { parcel.readString() ?: "" }

            val supportedButtons = (1..readSize(parcel, MIN_STRING_BYTES)).map { parcel.readString() ?: "" }

            return EnrolledResponseMessage(
                vacDeviceId,
                currencyCodes,
                countryCodes,
                transactionTypes,
                checkSums,
                supportedLanguages,
                supportedCountries,
                statusCode,
                extras,
                supportedAdditionalServices,
                supportedAdditionalDetails,
                supportedButtons
            )
        }

        /**
         * Writes each value in the order create reads it. Lists are non-null, so they always get a
         * plain count, while nullable maps use -1 and statusCode uses a presence flag.
         */
        override fun EnrolledResponseMessage.write(parcel: Parcel, flags: Int) {
            parcel.writeString(vacDeviceId)
            parcel.writeInt(currencyCodes.size)
            for (item in currencyCodes) {
                parcel.writeString(item)
            }
            parcel.writeInt(countryCodes.size)
            for (item in countryCodes) {
                parcel.writeString(item)
            }
            parcel.writeInt(transactionTypes.size)
            for (item in transactionTypes) {
                parcel.writeString(item)
            }
            if (checkSums == null) {
                parcel.writeInt(-1)
            } else {
                parcel.writeInt(checkSums.size)
                // Entries go out in the map's own iteration order; create rebuilds the map with
                // toMap, which keeps the order in which they were read.
                for (item in checkSums) {
                    parcel.writeString(item.key)
                    parcel.writeString(item.value)
                }
            }
            if (supportedLanguages == null) {
                parcel.writeInt(-1)
            } else {
                parcel.writeInt(supportedLanguages.size)
                for (item in supportedLanguages) {
                    parcel.writeString(item.key)
                    parcel.writeString(item.value)
                }
            }
            if (supportedCountries == null) {
                parcel.writeInt(-1)
            } else {
                parcel.writeInt(supportedCountries.size)
                for (item in supportedCountries) {
                    parcel.writeString(item.key)
                    parcel.writeString(item.value)
                }
            }
            // A separate flag is used instead of a sentinel because statusCode is a plain int, and
            // any value, -1 included, can be a real code.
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
                for (item in extras) {
                    parcel.writeString(item.key)
                    parcel.writeString(item.value)
                }
            }
            parcel.writeInt(supportedAdditionalServices.size)
            for (item in supportedAdditionalServices) {
                parcel.writeString(item)
            }
            parcel.writeInt(supportedAdditionalDetails.size)
            for (item in supportedAdditionalDetails) {
                parcel.writeString(item)
            }
            // supportedButtons is written last, so it is also the last field create reads; a new
            // field must be added at the same position in both methods.
            parcel.writeInt(supportedButtons.size)
            for (item in supportedButtons) {
                parcel.writeString(item)
            }
        }
    }
}
