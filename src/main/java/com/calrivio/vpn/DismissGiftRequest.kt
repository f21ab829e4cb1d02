/*
 * Gson request body naming one gift by both its id and type.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class DismissGiftRequest(
    @SerializedName("gift_id") val giftId: String,
    @SerializedName("gift_type") val giftType: String,
)
