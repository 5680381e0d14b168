/*
 * Carries a transaction's outcome in mutable fields that Java code reads and writes directly
 * through @JvmField. getDisplayMessages builds its list from the DisplayInfo array inside
 * additionalDetails rather than from the displayMessages field, so the two can differ.
 */
package com.pelvinex.kic.sdk.connector.data

import com.pelvinex.kic.sdk.common.ipc.DisplayMessage
import com.pelvinex.kic.sdk.common.status.TransactionType
import org.json.JSONObject

data class TransactionResult(
    @JvmField var displayMessages: List<DisplayMessage> = emptyList(),
    @JvmField var finalStatus: String? = "",
    @JvmField var receipt: String? = null,
    @JvmField var acquirerCustomInfo: String? = null,
    @JvmField var vacTxId: String = "",
    @JvmField var merchantTransactionID: String = "",
    @JvmField var additionalDetails: JSONObject? = null,
    @JvmField var cvm: String = "",
    @JvmField var transactionType: TransactionType? = TransactionType.PAYMENT
) {
    /**
     * Gives an empty list when additionalDetails is null or lacks a DisplayInfo array, and builds
     * a new list on each call.
     */
    fun getDisplayMessages(): List<DisplayMessage> {
        val displayInfoArray = this.additionalDetails?.optJSONArray("DisplayInfo")
        val displayMessages = mutableListOf<DisplayMessage>()

        if (displayInfoArray != null && displayInfoArray.length() > 0) {
            for (i in 0 until displayInfoArray.length()) {
                // getJSONObject throws JSONException if an entry is not an object.
                val displayInfoJson = displayInfoArray.getJSONObject(i)
                // optString yields an empty string for an absent key, so entries missing fields
                // still produce a message.
                val messageId = displayInfoJson.optString("MessageID")
                val uiMessageTime = displayInfoJson.optString("UIMessageTime")
                val displayMessageModel: DisplayMessage = DisplayMessage(messageId, uiMessageTime)
                displayMessages.add(displayMessageModel)
                // The result of plus is discarded; the stored list is left unchanged.
                this.displayMessages.plus(displayMessageModel)
            }
        }
        return displayMessages
    }
}
