/*
 * Holds one message's delivery and read record from JSON; every field may be null and timestamps
 * stay strings.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class MessageReceipt(
    @SerializedName("id") val id: Int?,
    @SerializedName("message_id") val messageId: Int?,
    @SerializedName("user_id") val userId: Int?,
    @SerializedName("delivered_at") val deliveredAt: String?,
    @SerializedName("read_at") val readAt: String?
)
