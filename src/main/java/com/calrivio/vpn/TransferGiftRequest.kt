/*
 * Gift transfer request body that Gson serializes as the sender id, recipient username and an
 * integer GB amount.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class TransferGiftRequest(
    @SerializedName("from_user_id") val fromUserId: Int,
    @SerializedName("to_username") val toUsername: String,
    @SerializedName("amount_gb") val amountGb: Int
)
