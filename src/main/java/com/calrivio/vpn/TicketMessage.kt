/*
 * Gson-mapped ticket message that accepts two payload shapes. Its text may arrive in content or in
 * message, and its read state may come from status strings, an isRead flag or per-receipt
 * timestamps.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class TicketMessage(
    @SerializedName("id") val id: Int,
    @SerializedName("ticket_id") val ticketId: Int,
    @SerializedName("sender_type") val senderType: String,
    @SerializedName("content") val content: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("status") val status: String? = null,
    @SerializedName("delivery_status") val deliveryStatus: String? = null,
    @SerializedName("is_read") val isRead: Boolean? = null,
    @SerializedName("receipts") val receipts: List<MessageReceipt>? = null
) {
    /**
     * Prefers content over message, and gives an empty string when both are null.
     */
    val displayContent: String
        get() = content ?: message ?: ""

    val receiptStatus: MessageReceiptStatus
        get() {
            // deliveryStatus takes priority over status, and lowercasing lets "READ" match.
            val statusValue = (deliveryStatus ?: status)?.lowercase()
            if (statusValue == "read" || isRead == true) {
                return MessageReceiptStatus.READ
            }

            // When receipts are present they decide the result and a "delivered" status string is
            // ignored. For example, one receipt with only deliveredAt set gives DELIVERED.
            if (!receipts.isNullOrEmpty()) {
                return when {
                    receipts.any { !it.readAt.isNullOrBlank() } -> MessageReceiptStatus.READ
                    receipts.any { !it.deliveredAt.isNullOrBlank() } -> MessageReceiptStatus.DELIVERED
                    else -> MessageReceiptStatus.SENT
                }
            }

            return if (statusValue == "delivered") MessageReceiptStatus.DELIVERED else MessageReceiptStatus.SENT
        }
}
