/*
 * Gson-mapped reply carrying an auth string and optional channel data.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class BroadcastingAuthResponse(
    @SerializedName("auth") val auth: String,
    @SerializedName("channel_data") val channelData: String? = null
)
