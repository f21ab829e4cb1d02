package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

// Transfer Gift API
data class TransferGiftResponse(
    @SerializedName("success") val success: Boolean = true,
    @SerializedName("message") val message: String? = null,
    @SerializedName("gift_remaining_mb") val giftRemainingMb: Long? = null,
    @SerializedName("data") val data: Any? = null
)
