package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

/**
 * Parses a gift record from JSON; the two flags may be null, and isDismissedOrRead treats null as
 * false.
 */
data class ReceivedGiftInfo(
    @SerializedName("id") val id: String,
    @SerializedName("from_username") val fromUsername: String,
    @SerializedName("amount_gb") val amountGb: Int,
    @SerializedName("is_dismissed") val isDismissed: Boolean? = false,
    @SerializedName("is_read") val isRead: Boolean? = false
) {
    val isDismissedOrRead: Boolean
        get() = isDismissed == true || isRead == true
}
