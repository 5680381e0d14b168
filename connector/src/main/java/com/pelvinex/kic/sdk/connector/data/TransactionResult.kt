/*
 * Carries a transaction's outcome in mutable fields that Java code reaches directly through
 * @JvmField. getDisplayMessages derives DisplayMessage entries from additionalDetails and stores
 * them in displayMessages, so that field holds parsed entries only after the method has run on a
 * non-empty array.
 */
package com.pelvinex.kic.sdk.connector.data

import com.pelvinex.kic.sdk.common.ipc.DisplayMessage
import org.json.JSONArray
import org.json.JSONObject

data class TransactionResult(
        @JvmField var displayMessages: List<DisplayMessage> = listOf(),
        @JvmField var finalStatus: String? = "",
        @JvmField var receipt: String = "",
        @JvmField var acquirerCustomInfo: String? = null,
        @JvmField var vacTxId: String = "",
        @JvmField var merchantTransactionID: String = "",
        @JvmField var additionalDetails: JSONObject? = null,
        @JvmField var cvm: String = "",
        @JvmField var transactionType: String? = "")
{
    // Builds the display messages from the "DisplayInfo" array of additionalDetails
    fun getDisplayMessages(): List<DisplayMessage> {
        val displayInfo: JSONArray? = additionalDetails?.optJSONArray("DisplayInfo")
        var displayMessagesList: MutableList<DisplayMessage> = arrayListOf()
        // When additionalDetails is null, has no DisplayInfo array, or has an empty one, a new
        // empty list is returned and displayMessages keeps its old value.
        if (displayInfo != null && displayInfo.length() > 0) {
            displayMessagesList = arrayListOf()
            // The range 0..length-1 visits each index; a length of 2 gives 0 and 1.
            for(i in 0..displayInfo.length() - 1) {
                // getJSONObject throws JSONException if an entry is not an object, while optString
                // substitutes a default for a missing key.
                val messageId = displayInfo.getJSONObject(i).optString("MessageID")
                val uiMessageTime = displayInfo.getJSONObject(i).optString("UIMessageTime")
                val displayMessage = DisplayMessage(messageId, uiMessageTime)
                displayMessagesList.add(displayMessage)
            }
            displayMessages = displayMessagesList
        }
        return displayMessagesList
    }
}
