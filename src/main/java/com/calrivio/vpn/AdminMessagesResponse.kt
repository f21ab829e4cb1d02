/*
 * Models the admin-messages API reply, whose card list may arrive under either of two keys, and
 * gives callers a single list.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

/**
 * پاسخ API برای دریافت پیام‌های ادمین
 */
data class AdminMessagesResponse(
    @SerializedName("success")
    val success: Boolean = true,

    @SerializedName("messages")
    val messages: List<AdminCardMessage>? = null,

    @SerializedName("data")
    val data: List<AdminCardMessage>? = null,

    @SerializedName("message")
    val message: String? = null
) {
    fun getAllMessages(): List<AdminCardMessage> {
        // Uses messages when present, otherwise data, otherwise an empty list, so callers never
        // get null and data is ignored whenever messages is set.
        return messages ?: data ?: emptyList()
    }
}
