/*
 * Describes the currencies, transaction types, checksums, message time, languages, countries and
 * buttons of a transaction, and copies them through a Parcel with a hand-written Parceler. write
 * and create must handle the fields in the same order: each list or map is an int size followed by
 * its strings, with key before value in maps. The two optional maps write -1 as their size when
 * null, while the nullable message time relies on writeString alone.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class TransactionConfig(
    /**
     * The currency codes of the transaction.
     */
    val currencyCodes: List<String> = emptyList(),
    /**
     * The transaction types.
     */
    val transactionTypes: List<String> = emptyList(),
    /**
     * Checksums as key-value pairs.
     */
    val checksums: Map<String, String> = emptyMap(),

    val defaultMessageTime: String? = null,
    /**
     * Optional set of key-value pairs that represents the supported languages.
     */
    val supportedLanguages: Map<String, String>? = null,
    /**
     * Optional set of key-value pairs that represents the supported countries.
     */
    val supportedCountries: Map<String, String>? = null,
    /**
     * The list of buttons that are present on the screen.
     * If not provided, a default value of [“Cancel”] will be assumed.
     */
    val supportedButtons: List<String> = listOf("Cancel")
) : Parcelable {
    companion object : Parceler<TransactionConfig> {
        /**
         * Arguments are evaluated left to right, so each readInt takes the size just before the
         * elements it counts; reordering them would misalign every later read.
         */
        override fun create(parcel: Parcel): TransactionConfig = TransactionConfig(
            readStringList(parcel, parcel.readInt()),
            readStringList(parcel, parcel.readInt()),
            readStringMap(parcel, parcel.readInt()),
            parcel.readString(),
            // A size of -1 marks a null map
            parcel.readInt().let { size -> if (size == -1) null else readStringMap(parcel, size) },
            parcel.readInt().let { size -> if (size == -1) null else readStringMap(parcel, size) },
            readStringList(parcel, parcel.readInt())
        )

        /**
         * Builds a list of exactly size strings; a null string read becomes an empty string, and a
         * size of zero or less adds nothing.
         */
        private fun readStringList(parcel: Parcel, size: Int): List<String> =
            ArrayList<String>().apply {
                repeat(size) { add(parcel.readString() ?: "") }
            }

        /**
         * Reads size key/value pairs into an insertion-ordered map; a repeated key keeps its first
         * position but takes the later value, and null strings become empty.
         */
        private fun readStringMap(parcel: Parcel, size: Int): Map<String, String> =
            LinkedHashMap<String, String>().apply {
                repeat(size) {
                    val key = parcel.readString() ?: ""
                    val value = parcel.readString() ?: ""
                    put(key, value)
                }
            }

        override fun TransactionConfig.write(parcel: Parcel, flags: Int) {
            parcel.writeInt(currencyCodes.size)
            currencyCodes.forEach(parcel::writeString)
            parcel.writeInt(transactionTypes.size)
            transactionTypes.forEach(parcel::writeString)
            parcel.writeInt(checksums.size)
            checksums.forEach { (key, value) ->
                parcel.writeString(key)
                parcel.writeString(value)
            }
            parcel.writeString(defaultMessageTime)
            // Writing -1 instead of a size lets create tell a null map apart from an empty one,
            // which writes 0.
            if (supportedLanguages == null) {
                parcel.writeInt(-1)
            } else {
                parcel.writeInt(supportedLanguages.size)
                supportedLanguages.forEach { (key, value) ->
                    parcel.writeString(key)
                    parcel.writeString(value)
                }
            }

            if (supportedCountries == null) {
                parcel.writeInt(-1)
            } else {
                parcel.writeInt(supportedCountries.size)
                supportedCountries.forEach { (key, value) ->
                    parcel.writeString(key)
                    parcel.writeString(value)
                }
            }
            parcel.writeInt(supportedButtons.size)
            supportedButtons.forEach(parcel::writeString)
        }
    }
}
